/*
 * Save callback that appends a newly created follow-up task to the activity's item list.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.TaskItem

internal class FollowUpTaskAddHandler(private val aia: AddItemsActivity<TaskItem>) : (TaskItem) -> Unit {

    override fun invoke(newItem: TaskItem) {
        aia.addItem(newItem)
    }

}
