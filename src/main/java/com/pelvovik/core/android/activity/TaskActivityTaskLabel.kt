/*
 * Labels a task by asking the task manager for its string, with an empty string and 0 as the extra
 * arguments.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.TaskItem

class TaskActivityTaskLabel(private val activity: TaskActivity)
    : (TaskItem) -> String {
    override fun invoke(task: TaskItem): String {
        return activity.taskManager.taskString(task, "", 0)
    }
}
