/*
 * Handles push messages and local tray notifications for the app, and keeps a paged list of user
 * messages fetched from the notification API. Construction registers the shared instance and, on
 * Android O and later, creates an active and a passive channel. An incoming notification is
 * acknowledged to the server, triggers a vibration (plus a sound when an activity is visible) and
 * is passed to the application with or without that activity. Tray notifications that carry a
 * service are stored with their tray id in the shared notifications list, so a later click intent
 * can be mapped back to them and replayed by handleNotificationClicked.
 */
package com.pelvovik.core.android.notifications

import android.app.Activity
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.DebugActivity
import com.pelvovik.core.android.helper.Debuggable
import com.pelvovik.core.android.helper.MessageFilter
import com.pelvovik.core.android.helper.PagedLoader
import com.pelvovik.core.android.model.entity.UserMessage
import com.pelvovik.core.android.model.network.NotificationAPI
import com.pelvovik.core.android.service.ActivityManager
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.core.android.util.toQueryString
import com.pelvovik.core.android.util.typeclasses.subscribeOnce

import io.reactivex.subjects.PublishSubject

import java.util.Date

class NotificationManager : Debuggable {

    companion object {
        /**
         * Set in init, so calling getInstance before any NotificationManager is constructed throws
         * UninitializedPropertyAccessException, and each new construction replaces the stored
         * instance.
         */
        private lateinit var instance: NotificationManager
        fun getInstance() = instance
    }

    private val networkServices = NetworkServices.getInstance()
    private val baseApplication = BaseApplication.instance

    /**
     * These ids tie the builders in activeNotificationToTray and passiveNotificationToTray to the
     * channels created in createChannels.
     */
    private val activeChannelId = "notification_channel_active"
    private val passiveChannelId = "notification_channel_passive"

    /**
     * Overwritten with the paged loader's own available value on every loader update.
     */
    var available = 0

    /**
     * Used as the PendingIntent request code and advanced on each call, so each intent gets its
     * own slot and FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier one.
     */
    private var pendingIntentCounter: Int = 0

    /**
     * Set from a click intent and consumed once by handleNotificationClicked.
     */
    private var notificationParamsClicked: NotificationParams? = null

    var messages = listOf<UserMessage>()
        private set

    /**
     * Emits after every replacement of messages, whether it comes from the loader or from the
     * debug clear command.
     */
    val messagesUpdated = PublishSubject.create<Unit>()

    var currentFilter = MessageFilter()

    var currentSearch: String? = null

    /**
     * The page lambda reads currentFilter and currentSearch when it runs, so changing them and
     * then calling requestFirstPage fetches with the new values; includeAcknowledged falls back to
     * true when the filter leaves it null.
     */
    private val pagedLoader = PagedLoader(messages).apply {
        getPageWithMeta = { page, pageSize ->
            networkServices.notificationAPI.getMessages(
                fromDate = currentFilter.fromDate?.toQueryString(),
                toDate = currentFilter.toDate?.toQueryString(addDay = true),
                includeAcknowledged = currentFilter.includeAcknowledged ?: true,
                recipientId = currentFilter.recipientId,
                senderId = currentFilter.senderId,
                participantId = currentFilter.participantIds,
                search = currentSearch, from = page, limit = pageSize
            )
        }
        // Inside apply, this.available is the loader's count; it is copied into the manager's
        // field before subscribers are notified.
        onItemsUpdated = { data ->
            messages = data
            this@NotificationManager.available = this.available
            messagesUpdated.onNext(Unit)
        }
    }

    fun sendMessage(messageRequest: NotificationAPI.MessageRequest) =
        networkServices.notificationAPI.postMessage(messageRequest)

    /**
     * Tray ids from this counter start at 1 and grow with each active notification that has no
     * customTrayId.
     */
    private var notificationCounter = 1
    /**
     * Extra key shared by getPendingIntent (writer) and handleNotificationIntent (reader).
     */
    private var notificationId = "notificationId"

    /**
     * Holds copies of tracked tray notifications with trayId filled in; handleNotification removes
     * entries by equality, so only an item equal to a stored copy, trayId included, is dropped.
     */
    private var notifications = listOf<NotificationParams>()

    /**
     * Returns Unit below Android O, where no channels are created.
     */
    private fun createChannels() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val context = baseApplication.applicationContext

        val activeChannel = NotificationChannel(
            /* id          = */ activeChannelId,
            /* name        = */ context.getString(R.string.notification_channel_name_active),
            /* importance  = */ android.app.NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = context.getString(R.string.notification_channel_description_active)
            setSound(
                Settings.System.DEFAULT_NOTIFICATION_URI,
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            )
            enableVibration(true)
            enableLights(true)
            lightColor = Color.WHITE
        }

        val passiveChannel = NotificationChannel(
            /* id          = */ passiveChannelId,
            /* name        = */ context.getString(R.string.notification_channel_name_passive),
            /* importance  = */ android.app.NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = context.getString(R.string.notification_channel_description_passive)
            // Passing null for both sound and attributes leaves the passive channel silent.
            setSound(null, null)
            enableVibration(false)
            enableLights(false)
            lightColor = Color.BLUE
        }

        // Android keeps the user-visible settings of an existing channel id, so changes to
        // importance or sound here do not reach installs where the channels already exist.
        with(NotificationManagerCompat.from(context)) {
            createNotificationChannel(activeChannel)
            createNotificationChannel(passiveChannel)
        }
    } else {
        Unit
    }

    init {
        // Assigned before the remaining steps, so getInstance already returns this object while
        // they run.
        instance = this
        createChannels()
        debugSubscribe()
        SRFirebaseMessagingService.initializeFirebaseInstanceId()
    }

    fun requestFirstPage() = pagedLoader.requestFirstPage()

    fun requestNextPage() = pagedLoader.requestNextPage()

    fun notify(titleResId: Int, bodyResId: Int) {
        val title = baseApplication.getString(titleResId)
        val body = baseApplication.getString(bodyResId)
        notify(title = title, body = body)
    }

    fun notify(title: String, body: String) {
        incomingNotification(NotificationParams(title = title, body = body))
    }

    /**
     * Messages without an id are never acknowledged; only success is logged, and a failed request
     * produces no output here.
     */
    fun acknowledge(notificationParams: NotificationParams) {
        val messageId = notificationParams.id ?: return
        val ack = NotificationAPI.AcknowledgeRequest(messageId = messageId, timestamp = Date())
        debugToast("Ack try.")
        NetworkServices.getInstance().notificationAPI.postAcknowledge(ack).subscribeOnce {
            it.onSuccess {
                debugToast("Ack okay.")
                log("Message acknowledged.")
            }
        }
    }

    fun incomingNotification(notificationParams: NotificationParams) {
        // Acknowledgement is sent first for every incoming notification, whether or not an
        // activity is visible.
        acknowledge(notificationParams)
        val visibleActivity = ActivityManager.getInstance().visibleActivity
        val target = if (visibleActivity == null) {
            "Tray"
        } else {
            "Activity"
        }
        val context = BaseApplication.instance.applicationContext
        val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // A 200 ms vibration; before O the older duration-only overload is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(200)
        }

        // The default notification sound plays only when an activity is visible; lookup or
        // playback errors are printed and otherwise ignored.
        if (visibleActivity != null) {
            try {
                val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val r = RingtoneManager.getRingtone(context, notification)
                r.play()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        debugToast("$notificationParams -> $target")
        DebugActivity.pokeAppend("notifications", "$notificationParams")

        handleNotification(visibleActivity, notificationParams)
    }

    /**
     * Example: a tray notification posted with id 3 stores a copy whose trayId is 3; a click
     * intent carrying extra 3 selects that copy. A missing match leaves notificationParamsClicked
     * null.
     */
    fun handleNotificationIntent(intent: Intent) {
        if (intent.hasExtra(notificationId)) {
            val id = intent.getIntExtra(notificationId, 0)
            notificationParamsClicked = notifications.find { it.trayId == id }
        }
    }

    fun hasClickedNotification(): Boolean = notificationParamsClicked != null

    fun handleNotificationClicked(activity: Activity?) {
        // Cleared before handling, so a repeated call does nothing until another click intent
        // arrives.
        val nClicked = notificationParamsClicked ?: return
        notificationParamsClicked = null
        handleNotification(activity, nClicked)
    }

    /**
     * With an activity, the list update and callback run on the UI thread; without one, the
     * callback runs on the caller's thread and the list is left unchanged.
     */
    private fun handleNotification(activity: Activity?, notificationParams: NotificationParams) {
        if (activity == null) {
            baseApplication.onNotificationWithoutActivity(notificationParams)
        } else {
            activity.runOnUiThread {
                notifications = notifications - notificationParams
                baseApplication.onNotificationWithActivity(notificationParams, activity)
            }
        }
    }

    /**
     * Cancels tray entries of the given service; a null oid matches every entry of that service.
     * Cancelled entries stay in notifications.
     */
    fun clearNotifications(svc: UserMessage.Service, oid: String?) {
        val compatMgr = NotificationManagerCompat.from(baseApplication)
        notifications.forEach { not ->
            if (not.trayId != null && not.svc == svc) {
                if (not.oid == oid || oid == null) {
                    compatMgr.cancel(not.trayId)
                }
            }
        }
    }

    private fun getPendingIntent(id: Int? = null): PendingIntent {
        val context: Context = baseApplication
        val intent = Intent(context, NotificationReceiver::class.java)
            .putExtra(notificationId, id)
        // FLAG_IMMUTABLE is added from Android M onward; older versions get FLAG_UPDATE_CURRENT
        // alone.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context, pendingIntentCounter++, intent, flags
        )
        return pendingIntent
    }

    fun activeNotificationToTray(notificationParams: NotificationParams, customTrayId: Int? = null) {
        // Nothing is posted when the app flags forbid notifications or when title or body is
        // missing.
        if (!BaseApplication.instance.appFlags.permitsNotifications) return
        if (notificationParams.title == null || notificationParams.body == null) return
        val context: Context = baseApplication
        val builder = NotificationCompat.Builder(context, activeChannelId).apply {
            setContentTitle(notificationParams.title)
            setContentText(notificationParams.body)
            setAutoCancel(true)
            setSmallIcon(iconForNotification(notificationParams.svc))
        }
        // A customTrayId replaces any tray notification already shown under that id and leaves the
        // counter unchanged.
        val currentNotificationId = customTrayId ?: notificationCounter++
        if (notificationParams.svc != null) {
            // Only notifications with a service get a click intent and are tracked for click
            // handling and clearing.
            builder.setContentIntent(getPendingIntent(id = currentNotificationId))
            notifications = notifications + notificationParams.copy(trayId = currentNotificationId)
        }
        val notification = builder.build()
        with(NotificationManagerCompat.from(context)) {
            notify(currentNotificationId, notification)
        }
    }

    /**
     * The else branch covers null and any other service value.
     */
    private fun iconForNotification(svc: UserMessage.Service?): Int = when(svc) {
        UserMessage.Service.TRANSPORT -> R.drawable.icon_tray_trip
        UserMessage.Service.DISTRESS -> R.drawable.icon_tray_distress
        UserMessage.Service.ASSETS -> R.drawable.icon_tray_assets
        UserMessage.Service.EVENTS -> R.drawable.icon_tray_events
        UserMessage.Service.PATROL -> R.drawable.icon_tray_patrol
        else -> R.drawable.ic_default_notification
    }

    /**
     * Sticky notifications are ongoing and not auto-cancelled; setOnlyAlertOnce keeps re-posts
     * under the same id from alerting again. The click intent carries no tray id.
     */
    fun passiveNotificationToTray(
            notificationId: Int, title: String, text: String, resId: Int, sticky: Boolean = false) {
        if (!BaseApplication.instance.appFlags.permitsNotifications) return
        val context: Context = baseApplication
        val builder = NotificationCompat.Builder(context, passiveChannelId).apply {
            setContentTitle(title)
            setContentText(text)
            setSmallIcon(resId)
            setOngoing(sticky)
            if (!sticky) setAutoCancel(true)
            setOnlyAlertOnce(true)
            setContentIntent(getPendingIntent())
        }
        val notification = builder.build()
        with(NotificationManagerCompat.from(context)) {
            notify(notificationId, notification)
        }
    }

    /**
     * Resolves the string resources and delegates to the String overload.
     */
    fun passiveNotificationToTray(
            notificationId: Int, titleResId: Int, textResId: Int,
            resId: Int, sticky: Boolean = false) {
        val title = baseApplication.getString(titleResId)
        val text = baseApplication.getString(textResId)
        passiveNotificationToTray(notificationId, title, text, resId, sticky)
    }

    /**
     * Removes the tray entry only; the notifications list is not changed.
     */
    fun removeFromTray(notificationId: Int) {
        val context = baseApplication
        with(NotificationManagerCompat.from(context)) {
            cancel(notificationId)
        }
    }

    /**
     * s holds the command tokens with the subcommand at s[1], and n is the argument count; n of 0
     * returns the tracked tray notifications.
     */
    override fun debugProcess(s: List<String>, n: Int): Any? {
        if (n == 0) return notifications
        if (s[1] == "messages") {
            return messages
        }
        if (s[1] == "request") {
            requestFirstPage()
            return "Messages requested."
        }
        if (s[1] == "filter") {
            // With fewer than two arguments the current filter is returned; otherwise s[2] names
            // the sender and s[3] the recipient.
            if (n < 2) { return currentFilter }
            val um = UserManager.getInstance()
            currentFilter = MessageFilter(
                senderId = um.getUserIdWithName(s[2]),
                recipientId = um.getUserIdWithName(s[3])
            )
            requestFirstPage()
            return "Filter changed. Messages requested."
        }
        if (s[1] == "fail") {
            val number = s.getOrNull(2)
            // Stores the given number, or "0" when absent, under the acknowledge-fail debug key.
            DebugActivity.poke("message.acknowledge.fail", number ?: "0")
            return "Set push acknowledge parameter."
        }
        if (s[1] == "between") {
            val um = UserManager.getInstance()
            // Every name after the subcommand is resolved to a user id, and names with no match
            // are dropped.
            currentFilter = MessageFilter(
                participantIds = s.drop(2).mapNotNull { user -> um.getUserIdWithName(user)}
            )
            requestFirstPage()
            return "Filter changed. Messages requested."
        }
        if (s[1] == "clear") {
            // Empties the list locally without a network request and notifies subscribers.
            messages = listOf()
            messagesUpdated.onNext(Unit)
            return "Messages cleared."
        }
        return "-"
    }

}
