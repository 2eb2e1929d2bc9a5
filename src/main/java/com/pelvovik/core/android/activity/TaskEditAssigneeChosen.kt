/*
 * Sets the task's assignee to the first user chosen in the picker and passes the copied task back
 * to the activity.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.User

class TaskEditAssigneeChosen(
    private val choices: PickItemActivity.WithChoices<User>,
    private val activity: TaskEditActivity
) : (PickItemActivity) -> Unit {
    override fun invoke(it: PickItemActivity) {
        activity.setUpdatedTask(activity.task.copy(assigneeId = choices.chosen.first().id))
    }
}
