/*
 * Tests MediaManager's upload queue and the media picker screen against a local backend whose
 * store the tests read directly. getUrlAndUploadImage returns the media URL at once and sends the
 * data in the background. Each test therefore polls with idleUntil on the backend store, on
 * isSynced or on the notification tray. Methods run in name order because the queue test stops and
 * restarts the backend, which ends every session. Every test starts logged in as the guard.
 */
package com.pelvovik.core.android.service

import android.app.NotificationManager
import android.view.View
import android.widget.ListView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.PickMediaActivity
import com.pelvovik.core.android.activity.ProfileActivity
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.srm.operator.android.closeLaunched
import com.pelvovik.srm.operator.android.launch
import com.pelvovik.core.android.viewmodel.LoginViewModel
import com.pelvovik.srm.operator.android.idleUntil
import com.pelvovik.srm.operator.android.logIn
import com.pelvovik.srm.operator.android.StandInTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.util.Base64

/** The media upload queue (MediaManager) against the stand-in: upload, drop on refusal, retry and keep on failure; picking an event's media. */
/* The queue test restarts the stand-in, which ends every session: it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class MediaTest : StandInTest() {
    /**
     * Base64 image data; the tests compare the bytes each URL serves with this data decoded.
     */
    private val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
    private val media get() = MediaManager.getInstance()

    @Before
    fun logInTheGuard() = logIn("gabe.lindqvist@harbourguard.example", "Harbour-guard-1")

    /**
     * Reads the media keys under the store's lock and copies them to a set, so the snapshot can't
     * change while it is being compared.
     */
    private fun stored() = synchronized(backend.store) { backend.store.media.keys.toSet() }

    /**
     * Shadow of the system NotificationManager, used to read the upload and failure notices.
     */
    private val tray get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))

    @Test
    fun imagesAreServedAtTheirUrlsOnceUploadedOneQueuedWhileTheOtherIsSentToo() {
        val first = media.getUrlAndUploadImage(png, MediaManager.Service.EVENT)
        // The stored key is the part of the URL after /media/media/, so this wait ensures the
        // first upload has landed before the second is queued.
        idleUntil(30) { first.substringAfter("/media/media/") in stored() }
        val second = media.getUrlAndUploadImage(png, MediaManager.Service.TASK)
        // Both sent, and the upload notice leaves the tray with no failure in its place.
        idleUntil(30) { media.isSynced() && tray.allNotifications.isEmpty() }
        // Fetches each URL over HTTP and requires exactly the decoded bytes back.
        for (url in listOf(first, second)) assertArrayEquals(Base64.getDecoder().decode(png), URL(url).readBytes())
    }

    @Test
    fun theQueueDropsARefusedUploadAndRetriesKeepsAndLaterSendsOneThatCantReachTheServer() {
        val before = stored()
        // An empty payload, which the server refuses; the queue must drop it, so it ends synced
        // with no new key in the store.
        media.getUrlAndUploadImage("", MediaManager.Service.TASK)
        idleUntil(30) { media.isSynced() }
        assertEquals(before, stored())
        Thread.sleep(1500) // the send loop rests a second after each try before it ends

        // The server can't be reached: ten tries a second apart, then the item stays queued and the tray says so.
        val base = URL(System.getProperty("pelvovik.api.baseUrl"))
        // From here on the backend is down; the base URL read above keeps its port so the backend
        // can restart at the same address.
        backend.stop()
        val url = media.getUrlAndUploadImage(png, MediaManager.Service.TASK)
        val failure = RuntimeEnvironment.getApplication().getString(R.string.notification_label_media_send_failure)
        // Polls until a notification whose content text is the failure label appears.
        idleUntil(30) { tray.allNotifications.any { shadowOf(it).contentText == failure } }
        assertFalse(media.isSynced())

        // The queue is kept across a restart and sent once the server answers again.
        MediaManager()
        assertFalse(media.isSynced())
        backend.start(base.port, "stubs/server/seed.json")
        // The restarted stand-in has forgotten the session: the guard logs in again.
        val oldToken = PersistenceServices.getInstance().getAccessToken()
        LoginViewModel().apply { username = "gabe.lindqvist@harbourguard.example"; password = "Harbour-guard-1" }.tryLoginWithEmailPwd()
        idleUntil(30) { PersistenceServices.getInstance().getAccessToken() != oldToken }
        // Sends the queue on the test thread, so isSynced can be checked straight afterwards
        // without polling.
        media.sendAllSynchronous()
        assertTrue(media.isSynced())
        assertArrayEquals(Base64.getDecoder().decode(png), URL(url).readBytes())
    }

    @Test
    fun theMediaPickerShowsPhotosAndAudioDeletesOneAndReturnsTheRest() {
        // Only images and audio are expected in the picker's rows, so the video item below never
        // appears.
        val photo = Event.Details.MediaItem(Event.Details.MediaItem.Type.IMAGE, "Door", base64 = png)
        val clip = Event.Details.MediaItem(Event.Details.MediaItem.Type.AUDIO, "Alarm")
        val video = Event.Details.MediaItem(Event.Details.MediaItem.Type.VIDEO, "Car park")
        var saved: List<Event.Details.MediaItem>? = null
        val host = launch(ProfileActivity::class.java)
        PickMediaActivity.Builder(listOf(photo, clip, video)).apply { onSave = { saved = it } }.startFrom(host)
        // The Builder starts the picker from the host; the host's next started intent is used here
        // to launch it.
        val picker = launch(PickMediaActivity::class.java, shadowOf(host).nextStartedActivity)
        val list = picker.findViewById<ListView>(R.id.mediaListLayout)
        assertEquals(listOf(photo, clip), (0 until list.adapter.count).map { list.adapter.getItem(it) })

        // Taps the action button in row 1, which removes the audio item from the list.
        list.adapter.getView(1, null, list).findViewById<View>(R.id.actionButton).performClick()
        assertEquals(listOf(photo), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        picker.findViewById<View>(R.id.saveButton).performClick()
        assertEquals(listOf(photo), saved)
        assertTrue(picker.isFinishing)
        closeLaunched()
    }
}

