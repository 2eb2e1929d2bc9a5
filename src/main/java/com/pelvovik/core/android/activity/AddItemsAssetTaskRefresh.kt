/*
 * Asks the task manager to reload its tasks.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.service.TaskManager

internal object AddItemsAssetTaskRefresh : Function0<Unit> {
    override fun invoke() {
        TaskManager.getInstance().refreshTasks()
    }
}
