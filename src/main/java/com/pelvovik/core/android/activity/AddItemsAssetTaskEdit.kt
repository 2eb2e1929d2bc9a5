/*
 * Opens a tapped task. New tasks go to the editor, which replaces the list entry on save. Any
 * other status opens the read-only task screen.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.TaskItem

internal object AddItemsAssetTaskEdit : Function2<TaskItem, AddItemsActivity<TaskItem>, Unit> {
    override fun invoke(oldItem: TaskItem, aia: AddItemsActivity<TaskItem>) {
        // Only NEW tasks may be edited here.
        if (oldItem.status == TaskItem.Status.NEW) {
            TaskEditActivity
                .Builder()
                .apply {
                    task = oldItem
                    isAssetTask = true
                    forCreateTask = false
                    onSave = AddItemsAssetTaskReplace(aia, oldItem)
                }
                .startFrom(aia)
        } else {
            TaskActivity.startForTask(aia, oldItem, false, false, false)
        }
    }
}
