/*
 * Checkpoint dialog callback that ignores the dialog it gets and shows the activity's task dialog,
 * if one exists.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.dialogs.DialogCheckpoint

class TaskActivityCheckpointShow (private val activity: TaskActivity)
    : (DialogCheckpoint) -> Unit {
    override fun invoke(dialog: DialogCheckpoint) {
        activity.dialogTask?.show()
    }
}
