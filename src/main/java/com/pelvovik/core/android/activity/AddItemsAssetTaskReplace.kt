/*
 * Editor save callback that puts the edited task in place of the task it was opened with.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.TaskItem

internal class AddItemsAssetTaskReplace(
    private val aia: AddItemsActivity<TaskItem>,
    private val oldItem: TaskItem
) : Function1<TaskItem, Unit> {
    override fun invoke(newItem: TaskItem) {
        aia.replaceItem(newItem, oldItem)
    }
}
