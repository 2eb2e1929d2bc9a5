/*
 * Builds a completed copy of the given evidence, saves it asynchronously against the activity's
 * current task with the original evidence, and then refreshes the screen.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.TaskItem

class TaskActivitySelfEvidenceCompletion(private val activity: TaskActivity,
                                         private val evidence: TaskItem.Evidence) : () -> Unit {
    override fun invoke() {
        val resolved = activity.taskManager.completedCopyWithContents(evidence)
        activity.taskManager.updateTaskEvidenceAsync(activity.task, resolved, evidence)
        activity.updateUI()
    }
}
