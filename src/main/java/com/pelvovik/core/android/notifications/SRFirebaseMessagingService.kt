/*
 * Bridges Firebase Cloud Messaging to the app: new tokens go to
 * PersistenceServices.setPushTokenAndSend, and each message's data map becomes NotificationParams
 * passed to NotificationManager.incomingNotification. The companion fetches the current token once
 * and sends it the same way.
 */
package com.pelvovik.core.android.notifications

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelvovik.core.android.service.PersistenceServices

class SRFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(newToken: String) = PersistenceServices.getInstance().run {
        setPushTokenAndSend(newToken)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        message.data.let {
            // Missing keys give null fields. svc, type and priority are also null when the string
            // matches no enum constant name exactly, and case matters. trayId stays null.
            NotificationManager.getInstance().incomingNotification(
                NotificationParams(
                    id = it["id"],
                    sid = it["sid"],
                    svc = NotificationParams.serviceFrom(it["svc"] ),
                    type = NotificationParams.typeFrom(it["type"]),
                    time = it["time"],
                    priority = NotificationParams.priorityFrom(it["priority"]),
                    title = it["title"],
                    body = it["body"],
                    oid = it["oid"]
                )
            )
        }
    }

    companion object {
        fun initializeFirebaseInstanceId() {
            // Runs only on success, so a failed token fetch sends nothing.
            FirebaseMessaging.getInstance().token.addOnSuccessListener {
                PersistenceServices.getInstance().setPushTokenAndSend(it)
            }
        }
    }
}
