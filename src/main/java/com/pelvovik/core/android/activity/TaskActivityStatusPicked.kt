/*
 * Picker callback that sets the first chosen status on the activity's current task. first() throws
 * if nothing was chosen.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.TaskItem

class TaskActivityStatusPicked(private val activity: TaskActivity,
                               private val choices: PickItemActivity.WithChoices<TaskItem.Status>)
    : (PickItemActivity) -> Unit {
    override fun invoke(it: PickItemActivity) {
        activity.taskManager.setTaskStatus(activity.task, choices.chosen.first())
    }
}
