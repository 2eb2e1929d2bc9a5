/*
 * Keeps a saved queue of base64 media, gives callers the media's server URL at once, and uploads
 * the queued items in the background. Adding an item appends it to the queue, saves the queue
 * under uploadsKey and starts a send on the IO dispatcher. Each send pass keeps putting the item
 * at the head of the queue until it leaves the queue, pausing one second between tries. A tray
 * notification shows progress and is then cleared, or replaced by an error if items remain. The
 * constructor sets the instance that getInstance returns, so calling getInstance before
 * construction throws.
 */
package com.pelvovik.core.android.service

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.DebugActivity
import com.pelvovik.core.android.activity.PickImageActivity
import com.pelvovik.core.android.helper.Debuggable
import com.pelvovik.core.android.model.network.APIError
import com.pelvovik.core.android.model.network.MediaAPI
import com.pelvovik.core.android.notifications.NotificationManager
import com.pelvovik.core.android.util.BitmapUtil
import com.squareup.moshi.Types
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Queued base64 media is kept until it has been uploaded, so that its final URL can be
// handed out straight away and the base64 still looked up by that URL in the meantime.

class MediaManager : Debuggable {

    enum class Type { IMAGE, VIDEO, AUDIO }

    enum class Service { EVENT, ASSET, TASK, USER, REGION, PATROL, DISTRESS, TRANSPORT }

    /**
     * Removal and the `me !in uploads` check use data class equality; the random mediaId keeps
     * otherwise equal entries distinct.
     */
    private data class Media(
        val base64: String,
        val service: Service,
        val userId: String,
        val mediaId: String,
        val type: Type
    ) {
        fun toPayload(): MediaAPI.UploadPayload {
            return MediaAPI.UploadPayload(base64 = base64, service = service.name)
        }

        fun toUrl(ns: NetworkServices) = ns.baseUrl + "/media/media/" + userId + "/" + mediaId + "/" + type.name.lowercase(
            Locale.UK
        )
    }

    companion object {
        private lateinit var instance: MediaManager
        fun getInstance() = instance
    }

    private val uploadsKey = "media.services.uploads"
    private var uploads = listOf<Media>()
    /**
     * With 10 tries and a 1000 ms pause after each, an item that keeps failing holds a pass for
     * about ten seconds before the pass gives up.
     */
    private val retryAttempts = 10
    private val delayBetweenAttempts = 1000L // In milliseconds.

    private val persistenceServices = PersistenceServices.getInstance()
    private val networkServices = NetworkServices.getInstance()

    /**
     * Set while sendAllMedia runs, so further calls return at once instead of starting a second
     * pass.
     */
    private var isTryingToSend = false

    init {
        instance = this
        loadMedia()
        debugSubscribe()
    }

    private val notificationId = 58008

    private fun notifyUploading(total: Int) {
        val appContext = BaseApplication.instance
        val title = appContext.getString(R.string.notification_label_media_send)
        val message = appContext.getString(R.string.uploading_one_of_x_label, total)
        NotificationManager.getInstance().passiveNotificationToTray(
            notificationId,
            title,
            message,
            android.R.drawable.stat_sys_upload,
            true
        )
    }

    private fun notifyUploadingSucceeded(success: Boolean) {
        val appContext = BaseApplication.instance
        val title = appContext.getString(R.string.notification_label_media_send)
        if (success) {
            NotificationManager.getInstance().removeFromTray(notificationId)
        } else {
            val message = appContext.getString(R.string.notification_label_media_send_failure)
            NotificationManager.getInstance().passiveNotificationToTray(
                notificationId,
                title,
                message,
                android.R.drawable.stat_notify_error,
                false
            )
        }
    }

    /**
     * A missing key, or JSON that parses to null, leaves an empty queue.
     */
    private fun loadMedia() {
        val medium = Types.newParameterizedType(List::class.java, Media::class.java)
        val json = persistenceServices.getString(uploadsKey)
        uploads = json?.let {
            persistenceServices.moshi.adapter<List<Media>>(medium)
                .fromJson(it)
        } ?: listOf<Media>()
    }

    /**
     * Called after every change to the queue, so a restart reloads whatever had not been removed.
     */
    private fun saveMedia() {
        val json = persistenceServices.moshi.adapter(List::class.java)
            .toJson(uploads)
        persistenceServices.putString(uploadsKey, json)
    }

    private fun sendAllMedia() {
        // When no one is logged in nothing is sent, and queued items stay for a later call.
        if (!persistenceServices.isLoggedIn) return
        if (isTryingToSend) return
        isTryingToSend = true
        // Only the first queued item is tried at a time. The item leaving the queue counts as
        // progress and resets the retries; running out of retries on one item ends the attempt.
        var retriesLeft = retryAttempts
        var noneDone = true // Nothing tried means nothing to notify.
        var me = uploads.firstOrNull()
        while (me != null) {
            while (retriesLeft > 0) {
                val sizeBeforeTry = uploads.size
                notifyUploading(sizeBeforeTry)
                log("Got $retriesLeft attempts to send first of $sizeBeforeTry queued media to server.")
                sendOneMedia(me)
                haveLittleRest()
                noneDone = false
                // A successful send removes the item from the list, even if others were queued
                // meanwhile.
                if (me !in uploads) {
                    break
                }
                retriesLeft--
            }
            // Reached only when the inner loop used up its tries; the failing item stays at the
            // head for the next pass.
            if (retriesLeft < 1) break
            retriesLeft = retryAttempts
            me = uploads.firstOrNull()
        }
        log("Media send attempt completed.")
        // Success means the queue ended empty; anything left, including items added during the
        // pass, shows the error notification.
        if (!noneDone) {
            notifyUploadingSucceeded(success = uploads.isEmpty())
        }
        isTryingToSend = false
    }

    private fun sendOneMedia(media: Media) {
        // Media queued while logged out is sent for the user logged in now.
        val pickedId = if (media.userId == "OFFLINE_USER") persistenceServices.userId else media.userId
        // With no user ID the method returns without sending, and the caller counts this as a
        // failed try.
        pickedId ?: return
        val result = networkServices.mediaAPI.put(
            userId = pickedId,
            mediaId = media.mediaId,
            type = media.type.name.lowercase(Locale.UK),
            payload = media.toPayload()
        ).blockingFirst()
        result.onSuccess {
            log("Successfully put media.")
            removeMedia(media)
        }
        result.onError {
            log("Failure to upload media: ${it.localizedMessage}")
            if (it is APIError) {
                it.status?.apply {
                    // A 4xx status drops the item so it no longer holds the head of the queue;
                    // other failures leave it queued for another try.
                    if (this in 400..499) {
                        log("I got a 400 series error. Removing item from list.")
                        removeMedia(media)
                    }
                }
            }
        }
    }

    private fun haveLittleRest() {
        log("Sleeping for $delayBetweenAttempts milliseconds.")
        Thread.sleep(delayBetweenAttempts)
        log("Woke.")
    }

    /**
     * Builds a new list rather than changing the old one, so code already reading the previous
     * list is unaffected.
     */
    @Synchronized
    private fun addMedia(media: Media) {
        uploads = uploads + media
        saveMedia()
        sendAllAsync()
    }

    @Synchronized
    private fun removeMedia(media: Media) {
        uploads = uploads - media
        saveMedia()
    }

    /**
     * The URL is returned before any upload happens; until upload succeeds, getBase64ForUrl serves
     * the data for it.
     */
    private fun getUrlAndUpload(base64: String, service: Service, type: Type): String {
        val media = Media(
            base64 = base64,
            service = service,
            userId = persistenceServices.userId?: "OFFLINE_USER",
            mediaId = UUID.randomUUID().toString(),
            type = type
        )
        addMedia(media)
        return media.toUrl(networkServices)
    }

    /**
     * Returns null once the item has been uploaded or dropped, because only queued items are
     * searched.
     */
    fun getBase64ForUrl(url: String): String? {
        return uploads.firstOrNull { it.toUrl(networkServices) == url }?.base64
    }

    fun getUrlAndUploadImage(base64: String, service: Service): String {
        return getUrlAndUpload(base64, service, Type.IMAGE)
    }
    fun getUrlAndUploadAudio(base64: String, service: Service): String {
        return getUrlAndUpload(base64, service, Type.AUDIO)
    }
    fun getUrlAndUploadVideo(base64: String, service: Service): String {
        return getUrlAndUpload(base64, service, Type.VIDEO)
    }

    fun isSynced() = uploads.isEmpty()

    /**
     * Each call starts a pass in a new coroutine scope; sendAllMedia's own flag check also stops a
     * pass that starts while another is running.
     */
    fun sendAllAsync() {
        if (isTryingToSend) return
        CoroutineScope(Dispatchers.IO).launch {
            sendAllSynchronous()
        }
    }

    /**
     * Blocks for as long as the pass runs, which can be many seconds per item.
     */
    fun sendAllSynchronous() { // Runs on the calling thread.
        if (isTryingToSend) return
        sendAllMedia()
    }

    /**
     * With n of 0 only the queue status is returned; otherwise s[1] chooses the command and s[2]
     * is the optional value for "fail".
     */
    override fun debugProcess(s: List<String>, n: Int): Any {
        if (n == 0) return if (isSynced()) "Synced. Nothing in queue."
        else "Not synced. Uploads in queue."
        when (s[1]) {
            "queue" -> return uploads.map { it.copy(base64="...") }
            "send" -> {
                sendAllAsync()
                return "Trying to send all media in background."
            }
            "fail" -> {
                val n = s.getOrNull(2)
                DebugActivity.poke("media.fail", n ?: "0")
                return "Set simulated upload fail parameter."
            }
            "purge" -> {
                CoroutineScope(Dispatchers.IO).launch {
                    BitmapUtil.clearDiskCache(BaseApplication.instance)
                }
                return "Cleared image cache."
            }
            "test" -> {
                // The picker opens only when some activity is visible, but the same reply is
                // returned either way.
                ActivityManager.getInstance().visibleActivity?.apply {
                    with(PickImageActivity.Builder()) {
                        cropAsSquareNotRectangle = false
                        outputString = {
                            val url = getUrlAndUploadImage(base64 = it, service = Service.TASK)
                            DebugActivity.toast(url)
                        }
                        startFrom(this@apply)
                    }
                }
                return "Opened image picker. Will toast URL on upload."
            }
            else -> return "-"
        }
    }

}
