/*
 * A BroadcastReceiver that passes each notification click on as queued work, and does nothing
 * else.
 */
package com.pelvovik.core.android.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * BroadcastReceiver for a click on one of the app's tray notifications.
 * NotificationManager's PendingIntents target it; the click intent, with its extras, is handed on
 * to [NotificationClickService], which handles it and brings the app to the foreground.
 */
class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // onReceive runs on the main thread and must return quickly, so the click is handed on
        // rather than handled here.
        NotificationClickService.enqueueWork(context, intent)
    }
}
