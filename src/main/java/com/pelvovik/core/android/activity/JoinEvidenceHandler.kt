/*
 * Passes new evidence to the task manager with the activity's task and this join, then refreshes
 * the activity's UI.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.entity.TaskJoin

class JoinEvidenceHandler(
    private val activity: TaskActivity,
    private val join: TaskJoin
) : (TaskItem.Evidence) -> Unit {
    override fun invoke(nuu: TaskItem.Evidence) {
        activity.taskManager.handleEvidence(activity.task, join, nuu)
        activity.updateUI()
    }
}
