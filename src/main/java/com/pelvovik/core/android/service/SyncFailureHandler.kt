/*
 * Error callback for an upload that reports the upload as failed to the task manager.
 */
package com.pelvovik.core.android.service

internal class SyncFailureHandler(
    private val taskManager: TaskManager
) : Function1<Throwable, Unit> {

    override fun invoke(it: Throwable) {
        taskManager.notifyUploadingSucceeded(false)
    }

}
