/*
 * Editor save callback that appends the newly created task to the list.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.TaskItem

internal class AddItemsAssetTaskSave(
    private val aia: AddItemsActivity<TaskItem>
) : Function1<TaskItem, Unit> {
    override fun invoke(newItem: TaskItem) {
        aia.addItem(newItem)
    }
}
