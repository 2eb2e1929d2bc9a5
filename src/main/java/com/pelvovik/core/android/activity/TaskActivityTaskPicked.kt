/*
 * Handles a task picked from a list and puts it under the activity's current task through a join.
 * first() requires at least one chosen item.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.TaskItem

class TaskActivityTaskPicked(private val choices: PickItemActivity.WithChoices<TaskItem>,
                             private val activity: TaskActivity)
    : (PickItemActivity) -> Unit {
    override fun invoke(it: PickItemActivity) {
        val task = choices.chosen.first()
        // "UNSET" marks the entry that asks for a brand new subtask
        if (task.id == "UNSET") {

            // A new task with the unnamed-task title is created, joined under the current task and
            // opened with its editor shown.
            val newTask = activity.taskManager.createTask(activity.getString(R.string.unnamed_task_title))
            activity.taskManager.createJoin(activity.task, newTask)
            TaskActivity.startForTask(activity, newTask, showEditor = true)

        } else {
            // When the current task has a template id, a clone of the picked task is joined in
            // place of the picked task itself.
            if (activity.task.templateId != null) {
                val clone = activity.taskManager.cloneTask(task)
                activity.taskManager.createJoin(activity.task, clone)
            } else {
                activity.taskManager.createJoin(activity.task, task)
            }
        }
    }
}
