/*
 * Opens a follow-up task for change. A task still in NEW status goes to the edit screen, whose
 * save replaces the old entry in the list. A task in any other status opens the task detail screen
 * instead.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.TaskItem

internal object FollowUpTaskEditor : (TaskItem, AddItemsActivity<TaskItem>) -> Unit {

    override fun invoke(oldItem: TaskItem, aia: AddItemsActivity<TaskItem>) {
        if (oldItem.status == TaskItem.Status.NEW) {
            TaskEditActivity.Builder().apply {
                task = oldItem
                forCreateTask = false
                isFollowUpTask = true
                onSave = FollowUpTaskReplaceHandler(aia, oldItem)
            }.startFrom(aia)
        } else {
            TaskActivity.startForTask(aia, oldItem, false, false, false)
        }
    }

}
