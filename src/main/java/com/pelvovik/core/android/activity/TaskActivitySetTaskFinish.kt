/*
 * Task dialog callback that continues work according to three flags. For a parent task it clicks
 * the screen's start button. A direct subtask is launched. For a missing subtask it first fetches
 * the task's join and then launches it.
 */
package com.pelvovik.core.android.activity

import android.widget.Button

import com.pelvovik.core.android.R
import com.pelvovik.core.android.dialogs.DialogTask
import com.pelvovik.core.android.model.entity.TaskItem

class TaskActivitySetTaskFinish(private val isParentTask: Boolean,
                                       private val activity: TaskActivity,
                                       private val isDirectSubtask: Boolean,
                                       private val taskItem: TaskItem,
                                       private val isMissingSubtask: Boolean) : (DialogTask) -> Unit {
    override fun invoke(p1: DialogTask) {
        if (isParentTask) {
            activity.findViewById<Button>(R.id.startButton).performClick()
        }
        // Each flag is checked on its own, so more than one action runs if several flags are true.
        // Both launches get true as their last argument.
        if (isDirectSubtask) activity.launchDirectSubtask(taskItem, true)
        if (isMissingSubtask) {
            val join = activity.taskManager.getJoinWithTask(taskItem)
            activity.launchMissingSubtask(join, taskItem, true)
        }
    }
}
