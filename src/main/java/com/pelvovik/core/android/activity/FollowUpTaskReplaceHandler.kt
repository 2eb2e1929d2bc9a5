/*
 * Save callback for an edited follow-up task that puts the new version in place of the captured
 * old one.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.TaskItem

internal class FollowUpTaskReplaceHandler(
    private val aia: AddItemsActivity<TaskItem>,
    private val oldItem: TaskItem
) : (TaskItem) -> Unit {

    override fun invoke(newItem: TaskItem) {
        aia.replaceItem(newItem, oldItem)
    }

}
