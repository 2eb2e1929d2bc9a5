/*
 * Runs when a checkpoint dialog resolves: it first marks the future subtasks that come before the
 * target, then acts on one target. If a task matched by code is given, it is completed and the
 * other target is not started. Otherwise the startable task is launched or started.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.dialogs.DialogCheckpoint
import com.pelvovik.core.android.model.entity.TaskItem

class TaskActivityCheckpointSubtasks(private val checkpoint: DialogCheckpoint,
                                     private val shortcuttableTaskByCode: TaskItem?,
                                     private val activity: TaskActivity,
                                     private val startableTask: TaskItem?,
                                     private val futureSubtasks: List<TaskItem>)
    : (DialogCheckpoint) -> Unit {
    override fun invoke(dialog: DialogCheckpoint) {
        // subtasks before the scanned one are skipped and marked unresolved or aborted
        loop@ for (skipped in futureSubtasks) {
            // The loop walks futureSubtasks in order and stops at the first one whose id matches
            // either target. If neither matches, every future subtask is marked. Example: futures
            // [A, B, C] with target B marks only A.
            if (skipped.id == shortcuttableTaskByCode?.id ||
                    skipped.id == startableTask?.id) {
                break@loop
            }
            activity.makeUnResolvedOrAbortedTask(skipped)
        }
        if (shortcuttableTaskByCode != null) {
            // The task dialog is shown again before the code-matched task is completed.
            activity.dialogTask?.show()
            activity.completeTheShortcuttableTask(shortcuttableTaskByCode)
        } else if (startableTask != null) {
            activity.launchOrStartTask(startableTask)
        }
    }
}
