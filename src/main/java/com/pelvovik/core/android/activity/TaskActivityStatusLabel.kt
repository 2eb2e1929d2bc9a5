/*
 * Turns a task status into display text by resolving the status's string resource through the
 * activity's getString.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.extensions.stringResource

class TaskActivityStatusLabel (private val activity: TaskActivity)
    : (TaskItem.Status) -> String {
    override fun invoke(status: TaskItem.Status) =
        activity.getString(status.stringResource())
}
