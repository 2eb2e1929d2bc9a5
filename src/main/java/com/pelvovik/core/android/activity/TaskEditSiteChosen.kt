/*
 * Applies the first chosen site through the task manager, then stores the task it returns in the
 * activity.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Site

class TaskEditSiteChosen(
    private val choices: PickItemActivity.WithChoices<Site>,
    private val activity: TaskEditActivity
) : (PickItemActivity) -> Unit {
    override fun invoke(it: PickItemActivity) =
        activity.setUpdatedTask(activity.taskManager.setTaskSite(activity.task, choices.chosen.first().id))
}
