/*
 * Passes new evidence to the task manager for this subtask with a null join, then refreshes the
 * UI.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.TaskItem

class SubtaskEvidenceHandler(
    private val activity: TaskActivity,
    private val subtask: TaskItem
) : (TaskItem.Evidence) -> Unit {
    override fun invoke(nuu: TaskItem.Evidence) {
        activity.taskManager.handleEvidence(subtask, null, nuu)
        activity.updateUI()
    }
}
