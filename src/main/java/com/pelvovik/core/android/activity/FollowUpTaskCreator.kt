/*
 * Starts the task editor in create mode for a follow-up task. The task manager's new-task template
 * is copied with a fresh random UUID as its id, and saving adds the result to the activity's list.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.service.TaskManager
import java.util.UUID

internal object FollowUpTaskCreator : (AddItemsActivity<TaskItem>, List<TaskItem>) -> Unit {

    override fun invoke(aia: AddItemsActivity<TaskItem>, items: List<TaskItem>) {
        TaskEditActivity.Builder().apply {
            task = TaskManager.getInstance().myNewTask().copy(id = UUID.randomUUID().toString())
            forCreateTask = true
            isFollowUpTask = true
            onSave = FollowUpTaskAddHandler(aia)
        }.startFrom(aia)
    }

}
