/*
 * Checks how the app handles pushes, tray notices, scheduled jobs and background checks under
 * Robolectric, against the backend that StandInTest provides. Each push is first saved in the
 * backend's store as a message for the user and then handed to the app's messaging service, so
 * acknowledgement can be checked in the store. Before each test the session is cleared, location
 * is granted and the default account is logged in; some tests switch accounts. The started()
 * helper drains the application's queue of started screens, so calling it before an action leaves
 * only what that action starts.
 */
package com.pelvovik.core.android.notifications

import android.app.Notification
import android.app.job.JobScheduler
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import android.os.Vibrator
import android.view.View
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.AccountActivity
import com.pelvovik.core.android.activity.DialogActivity
import com.pelvovik.core.android.activity.PatrolActiveActivity
import com.pelvovik.core.android.activity.PatrolRequestActivity
import com.pelvovik.core.android.service.AssetManager
import com.pelvovik.core.android.service.BackgroundManager
import com.pelvovik.core.android.service.PatrolManager
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.ReachabilityManager
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.srm.operator.android.activity.MainActivity
import com.pelvovik.srm.operator.android.activity.SplashActivity
import com.pelvovik.srm.operator.android.closeLaunched
import com.pelvovik.srm.operator.android.deliverPush
import com.pelvovik.srm.operator.android.grantLocation
import com.pelvovik.srm.operator.android.idleUntil
import com.pelvovik.srm.operator.android.launch
import com.pelvovik.srm.operator.android.logIn
import com.pelvovik.srm.operator.android.restart
import com.pelvovik.srm.operator.android.shownTexts
import com.pelvovik.srm.operator.android.StandInTest
import com.pelvovik.srm.operator.android.trayText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import server.str

/** Pushes as Firebase hands them to the app's service, the tray, and the app's background work, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest : StandInTest() {
    /** The tray id of PatrolManager's upload notice. */
    private val patrolsSent = 99930
    /**
     * These are getters, so each use reads the current application and not one captured when the
     * test object was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val persistence get() = PersistenceServices.getInstance()
    private val tray get() = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))

    @Before
    fun loggedInWithLocation() {
        // Clears any session an earlier test left behind before logging in.
        persistence.clearSession()
        grantLocation()
        logIn()
    }

    @After
    fun close() = closeLaunched()

    /** Every screen started since the last call, by class name. */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className }.toList()

    /** A push as Firebase hands it to the app's messaging service; the stand-in's inbox holds it as a message for the user. */
    private fun push(service: String, type: String?, title: String, body: String, objectId: String? = null): String {
        // Saved in the store before delivery, so the message id exists when the app acknowledges
        // it. A null type becomes NEW.
        val message = backend.store.notify("u-scm", service, type ?: "NEW", objectId, title, body)
        deliverPush(message)
        return message.get("id").asString
    }

    /**
     * A message counts as acknowledged once its stored copy has an acknowledgedAt member.
     */
    private fun acknowledged(id: String) = backend.store.get("messages", id)!!.has("acknowledgedAt")

    @Test
    fun aPushWithAScreenOpenIsAcknowledgedVibratesAndOpensTheMessageDialog() {
        launch(AccountActivity::class.java)
        // A screen is up and the queue is empty, so anything started from now on comes from the
        // push.
        started()
        val id = push("USERS", "NEW", "Briefing", "Meet at the gate at six.")
        idleUntil { acknowledged(id) }
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        // Finds the first DialogActivity intent among the started screens and launches it to read
        // what it shows.
        val dialog = launch(DialogActivity::class.java, generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.component?.className == DialogActivity::class.java.name })
        idleUntil { "Meet at the gate at six." in shownTexts(dialog.window.decorView) }
        // A message about anything but a task or an asset has nothing to accept or decline.
        for (button in listOf(R.id.positiveButton, R.id.negativeButton)) assertEquals(View.GONE, dialog.findViewById<View>(button).visibility)
    }

    @Test
    fun theOperatorRoutesEachKindOfPush() {
        launch(AccountActivity::class.java)
        started()
        push("PATROL", "PATROL_START", "Patrol", "Start the mall patrol.", "pd-1")
        // With a screen up, a patrol-start push opens the patrol request screen directly, and
        // nothing else.
        assertEquals(listOf(PatrolRequestActivity::class.java.name), started())
        push("DISTRESS", "NEW", "Distress", "Help needed.", "d-1")
        // The distress screen is matched by its class name as a string.
        assertEquals(listOf("com.pelvovik.core.android.activity.DistressRequestActivity"), started())
        // An event that is neither new nor assigned, a finished patrol, and a push with no text open nothing.
        push("EVENTS", "ESCALATED", "Event", "Escalated.", "ev-1")
        push("PATROL", "PATROL_COMPLETED", "Patrol", "Done.", "pt-1")
        push("USERS", "NEW", "", "")
        assertEquals(emptyList<String>(), started())
        // These pushes put nothing in the tray while a screen is up.
        assertTrue(tray.allNotifications.isEmpty())
    }

    @Test
    fun aSiteOrAssetPushRefreshesWhatTheAppHoldsOfThem() {
        launch(AccountActivity::class.java)
        val regions = RegionManager.getInstance()
        // The names are changed under the store's lock before the pushes, so the refresh each push
        // causes reads the new names.
        synchronized(backend.store) {
            backend.store.need("sites", "site-1").addProperty("name", "Riverside Mall West")
            backend.store.need("assets", "a-phone-1").addProperty("name", "Mall west phone")
        }
        push("REGION", "SITE_UPDATED", "Sites", "Riverside Mall is now Riverside Mall West.", "site-1")
        push("ASSETS", "ASSIGNED", "Assets", "The site phone is yours.", "a-phone-1")
        idleUntil { regions.sites.any { it.name == "Riverside Mall West" } }
        idleUntil { AssetManager.instance.allAssets.any { it.name == "Mall west phone" } }
    }

    @Test
    fun aPushWithNoScreenGoesToTheTrayAndItsTapOpensTheAppOnTheMessage() {
        // An event neither new nor assigned, and a patrol's start report, stay out of the tray.
        push("EVENTS", "ESCALATED", "Event", "Escalated.", "ev-1")
        push("PATROL", "PATROL_STARTED", "Patrol", "Started.", "pt-1")
        // The tray is still empty, so single() below can only find the assigned event's notice.
        assertTrue(tray.allNotifications.isEmpty())
        push("EVENTS", "ASSIGNED", "Event assigned", "The spill on Quay Road is yours.", "ev-2")
        val notification: Notification = tray.allNotifications.single()
        assertEquals("Event assigned", notification.extras.getString(Notification.EXTRA_TITLE))
        // Its channel sounds and vibrates, where the status notices' channel stays quiet.
        val channels = app.getSystemService(android.app.NotificationManager::class.java).notificationChannels
        val channel = channels.single { it.id == notification.channelId }
        assertTrue(channel.shouldVibrate() && channel.sound != null)
        // single() here requires exactly two channels: the notice's channel and this quiet one.
        val quiet = channels.single { it.id != channel.id }
        assertFalse(quiet.shouldVibrate() || quiet.sound != null)

        // The tap: the tray's broadcast, which the system delivers to the app's receiver, which hands it to the click service as queued work.
        val tap = shadowOf(notification.contentIntent)
        assertTrue(tap.isBroadcastIntent)
        assertEquals(NotificationReceiver::class.java.name, tap.savedIntent.component?.className)
        // Called directly, as the system would deliver the tray's broadcast.
        NotificationReceiver().onReceive(app, tap.savedIntent)
        // The receiver queues its work through JobScheduler, and the pending job is found by its
        // id.
        assertTrue(app.getSystemService(JobScheduler::class.java).allPendingJobs.any { it.id == 99950 })
        // The system runs the queued work, which brings the app up on the notification.
        val clickService = Robolectric.buildService(NotificationClickService::class.java).create().get()
        // onHandleWork is not public, so it is invoked by reflection with the tray's saved intent.
        NotificationClickService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(clickService, tap.savedIntent)
        // The click is held until the splash screen handles it.
        assertTrue(NotificationManager.getInstance().hasClickedNotification())
        val toApp = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == SplashActivity::class.java.name }
        launch(SplashActivity::class.java, toApp)
        assertTrue(DialogActivity::class.java.name in started())
        // Launching the splash screen opens the message dialog and clears the held click.
        assertFalse(NotificationManager.getInstance().hasClickedNotification())
    }

    @Test
    fun aNewPushTokenIsSentWithTheUsersRegion() {
        // Called on a new service instance, as the messaging library does when it issues a token.
        SRFirebaseMessagingService().onNewToken("push-token-1")
        idleUntil { backend.store.get("pushTokens", "push-token-1") != null }
        // The token is stored together with the logged-in user's region id.
        assertEquals("rg-1", backend.store.get("pushTokens", "push-token-1")!!.get("regionId").asString)
    }

    @Test
    fun theScheduledSyncJobSendsWhereIAm() {
        // The job must already be scheduled when the test starts; single() fails if it is missing
        // or scheduled twice.
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single { it.id == 8765 }
        assertTrue(job.isPeriodic)
        // The device moves about a kilometre, then the job runs.
        shadowOf(app.getSystemService(android.location.LocationManager::class.java)).simulateLocation(
            Location(android.location.LocationManager.GPS_PROVIDER).apply { latitude = 51.5123; longitude = -0.1040; accuracy = 5f; time = System.currentTimeMillis() })
        // The job is run by hand, with null parameters.
        Robolectric.buildService(BackgroundManager::class.java).create().get().onStartJob(null)
        // The send has happened once the backend's copy of the user contains the new latitude.
        idleUntil { backend.store.get("users", "u-scm")!!.toString().contains("51.5123") }
    }

    @Test
    fun aPatrolFinishedWithoutTheNetworkReachesTheBackendWhenTheNetworkReturns() {
        persistence.clearSession()
        logIn("omar.haddad@harbourguard.example", "Harbour-sup-1")
        // A screen is up: the app listens to the network while its process is in the foreground.
        launch(AccountActivity::class.java)
        val patrols = PatrolManager.getInstance()
        idleUntil { patrols.getPatrolDefinitions().any { it.id == "pd-2" } }
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // This network object is passed to the app's own callbacks; the test drives those
        // callbacks and not the device's connectivity.
        val network = ShadowNetwork.newInstance(1)
        // The calls below reach the app only if it registered a callback.
        assertTrue(connectivity.networkCallbacks.isNotEmpty())

        // The network goes, and with it the backend: the supervisor runs the docklands round from the cached definitions.
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        backend.stop()
        // Started with the backend down, from the definitions loaded above.
        patrols.startPatrolFromCode("QR-DOCK-1")
        idleUntil { patrols.getActivePatrol() != null }
        // The second code is submitted to the running patrol, which adds to what is waiting to be
        // sent.
        patrols.submitCode("QR-DOCK-2")
        // Its sends fail and the tray says so.
        idleUntil { trayText(patrolsSent) == app.getString(R.string.notification_label_patrols_send_failure) }
        assertFalse(patrols.isSynced())

        // The backend is back (it forgot its sessions, so the supervisor logs in again), then the network returns.
        backend.restart()
        logIn("omar.haddad@harbourguard.example", "Harbour-sup-1")
        // The network's return is what makes the app send its waiting patrols again.
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        try {
            idleUntil { trayText(patrolsSent) == app.getString(R.string.notification_text_patrols_send_success) }
            assertTrue(patrols.isSynced())
            // Exactly one patrol from this definition reached the backend, finished and credited
            // to the logged-in patroller.
            val sent = backend.store.all("patrols").single { it.str("patrolDefinition.id") == "pd-2" }
            assertEquals("RESOLVED_SUCCESSFUL", sent.str("currentStatus"))
            assertEquals("u-sup", sent.str("patroller.general.id"))
        } finally {
            // The network checker's state outlives the test (a static): the next tests' apps start without a network, as before.
            connectivity.networkCallbacks.forEach { it.onLost(network) }
            idleUntil { true }
        }
    }

    @Test
    fun theDevicesLocationFindsTheRegionAndItsCompany() {
        // The app's first ask for a fix, 100 ms after it starts, can come before @Before grants the location, and with no
        // screen up the next is 15 minutes on: the app asks now, as a screen's resume has it do.
        com.pelvovik.core.android.service.LocationManager.getInstance().getLocationAfterWaiting()
        idleUntil { com.pelvovik.core.android.service.LocationManager.getInstance().myPoint != null }
        // Looks up the region from the fix; the backend's answer also names the security company.
        RegionManager.getInstance().requestRegion(null)
        idleUntil { RegionManager.getInstance().securityCompany?.id == "sc-1" }
        assertEquals("rg-1", RegionManager.getInstance().region?.id)
    }

    @Test
    fun onResumeTheRespondersOpenDistressIsOffered() {
        // A distress raised just now (the app offers each only once), and the responder logged in instead.
        backend.store.save("distresses", backend.store.get("distresses", "ds-1")!!.deepCopy().apply { addProperty("id", "ds-resume") })
        persistence.clearSession()
        logIn("rita.okafor@harbourguard.example", "Harbour-resp-1")
        started()
        // Resuming the main screen is what offers the open distress.
        launch(MainActivity::class.java)
        val seen = mutableListOf<String?>()
        idleUntil { seen += started(); "com.pelvovik.core.android.activity.DistressRequestActivity" in seen }
    }

    @Test
    fun onResumeAGuardsRunningPatrolIsReopened() {
        persistence.clearSession()
        logIn("gabe.lindqvist@harbourguard.example", "Harbour-guard-1")
        val patrols = PatrolManager.getInstance()
        // The patrol is started before MainActivity launches, so it is already running when main
        // resumes.
        patrols.startPatrolFromCode("QR-MALL-1")
        idleUntil { patrols.getActivePatrol() != null }
        // A new process: no patrol screen open (the flag is a static, left set by earlier tests' screens that closed without finishing).
        PatrolActiveActivity.isOpen = false
        started()
        launch(MainActivity::class.java)
        val seen = mutableListOf<String?>()
        idleUntil { seen += started(); PatrolActiveActivity::class.java.name in seen }
    }

    @Test
    fun theHeartbeatFindsTheServerAndAnArchivedDeviceEndsTheSessionWithATrayNotice() {
        // Sets this device to the asset that the backend archives later in the test.
        persistence.setDeviceInfo(com.pelvovik.core.android.model.entity.Asset(id = "a-phone-1"))
        val reachability = ReachabilityManager.getInstance()
        // The first check finds the server and leaves the session logged in.
        reachability.startChecks()
        idleUntil { reachability.reachable }
        assertTrue(persistence.isLoggedIn)

        // Archiving the device's asset makes the next check end the session and post the
        // logged-out notice.
        backend.store.get("assets", "a-phone-1")!!.addProperty("archived", true)
        reachability.startChecks()
        idleUntil { !persistence.isLoggedIn }
        idleUntil { tray.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == app.getString(R.string.heartbeat_check_logged_out_label) } }
    }
}
