/*
 * Redraws one task on the map after it changes. It looks the task up by id, and does nothing if
 * the id is null or no task is found.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.dialogs.DialogTask
import com.pelvovik.core.android.maps.MapTask

class TaskActivitySubtaskDialogUpdate(private val id: String?, private val activity: TaskActivity)
    : () -> Unit {
    override fun invoke() {
        val updatedTask = id?.let { activity.taskManager.getTaskWithId(id) }
        if (updatedTask != null) {
            // This holds the surface id of the task in the visible dialog, or null when the
            // visible dialog is not a task dialog, and is passed on to the map update.
            val openTaskIdentifier = (activity.dialogArtist.visibleDialog as? DialogTask)?.taskItem?.surfaceId
            val active = activity.task.id == updatedTask.id
            val all = activity.taskManager.childrenOf(activity.task)
            // Only sequential-order tasks give a subtask a 1-based number, so the third child gets
            // 3. The active task itself gets null, and so does any subtask in another order. A
            // task missing from the children gets -1 from indexOf, so its number is 0.
            val subTaskNumber = if (active) null else if (activity.task.isTaskSubtasksSequentialOrder())
                all.indexOf(updatedTask) + 1 else null

            val updatedTaskReloaded = activity.taskManager.mostRecentVersionOf(updatedTask)
            val taskMapItem = MapTask(updatedTaskReloaded, activity.task, subTaskNumber)
            activity.showUpdatedTaskOnMap(taskMapItem, all, openTaskIdentifier, updatedTask.id)
        }
    }
}
