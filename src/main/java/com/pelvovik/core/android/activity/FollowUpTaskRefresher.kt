/*
 * Callback that asks the task manager singleton to reload its tasks.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.service.TaskManager

internal object FollowUpTaskRefresher : () -> Unit {
    override fun invoke() {
        TaskManager.getInstance().refreshTasks()
    }
}
