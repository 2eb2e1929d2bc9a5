/*
 * Processes notification click intents as queued background work, passing each one to
 * NotificationManager and then launching the app's launcher activity, with the companion's
 * enqueueWork scheduling the work.
 */
package com.pelvovik.core.android.notifications

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.pelvovik.core.android.BaseApplication

/**
 * A Service that handles notification click intents and then
 * brings the app to the foreground.
 */
class NotificationClickService : JobIntentService() {

    private fun onHandleIntent(intent: Intent?) {
        if (intent == null) { return }
        NotificationManager.getInstance().handleNotificationIntent(intent)
        bringAppToForeground()
    }

    private fun bringAppToForeground() {
        val intent = BaseApplication.instance.launchIntentForApp()
        // The flag is required because the activity is started from a service rather than an
        // activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        this.startActivity(intent)
    }

    override fun onHandleWork(intent: Intent) {
        onHandleIntent(intent)
    }

    companion object {
        /**
         * JobIntentService expects the same job id on every enqueue for this class.
         */
        private const val jobId = 99950

        fun enqueueWork(context: Context, intent: Intent) {
            enqueueWork(context, NotificationClickService::class.java, jobId, intent)
        }
    }
}
