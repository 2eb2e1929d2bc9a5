/*
 * Tests raising a distress, answering one as a responder, and assigning or aborting one as an
 * operator, all against one backend started for the whole class. Before each test, every stored
 * distress is marked RESOLVED_ABORTED, so the only open one is whatever the test creates. Tests
 * log in with a guard, responder or operator account, move through screens with helpers such as
 * home, started, launch, dialogOf and tap, and then check both DistressManager's singleton state
 * and the stored distress JSON. close resets activeDistress and DistressActiveActivity.isOpen,
 * which outlive a single test.
 */
package com.pelvovik.core.android.activity

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.Button
import com.pelvovik.core.android.R
import com.pelvovik.core.android.dialogs.DialogAwaiting
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.dialogs.DialogDistress
import com.pelvovik.core.android.dialogs.DialogDistressRequest
import com.pelvovik.core.android.dialogs.DialogDistressResponder
import com.pelvovik.core.android.model.entity.Distress
import com.pelvovik.core.android.model.entity.Distress.Status.*
import com.pelvovik.core.android.model.network.APIError
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.entity.UserMessage
import com.pelvovik.core.android.notifications.NotificationParams
import com.pelvovik.core.android.service.DistressManager
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.core.android.service.LocationManager
import com.pelvovik.core.android.viewmodel.ActiveDistressStartViewModel
import com.pelvovik.srm.operator.android.started
import com.pelvovik.srm.operator.android.tap
import com.pelvovik.srm.operator.android.trayText
import com.pelvovik.srm.operator.android.dialogOf
import com.pelvovik.srm.operator.android.home
import com.pelvovik.srm.operator.android.closeLaunched
import com.pelvovik.srm.operator.android.idleUntil
import com.pelvovik.srm.operator.android.openMoreTab
import com.pelvovik.srm.operator.android.launch
import com.pelvovik.srm.operator.android.logInBeforeTheFirstFix
import com.pelvovik.srm.operator.android.readyForTheMap
import com.pelvovik.srm.operator.android.startBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.BackendStandIn
import server.Store
import server.objects
import server.str
import java.io.IOException

/** Raising a distress alert, following it as its responder, answering a request and dispatching one from the map. */
@RunWith(RobolectricTestRunner::class)
class DistressTest {
    companion object {
        /**
         * Shared by every test in the class, and set once in start before any test runs.
         */
        private lateinit var backend: BackendStandIn

        @BeforeClass @JvmStatic
        fun start() { backend = startBackend().apply { readyForTheMap() } }

        @AfterClass @JvmStatic
        fun stop() {
            backend.stop()
            // Clearing the property stops it from affecting later test classes that run in the
            // same JVM.
            System.clearProperty("robolectric.createActivityContexts")
        }
    }

    /** No open distress to start with. */
    @Before
    fun resolveAll() = backend.store.all("distresses").forEach { it.addProperty("currentStatus", "RESOLVED_ABORTED") }

    @After
    fun close() {
        closeLaunched()
        // The singleton's active distress and the activity's static flag persist across tests, so
        // they are reset here.
        DistressManager.getInstance().activeDistress = null
        DistressActiveActivity.isOpen = false
    }

    /**
     * A new open distress of Cody Brown's, a copy of the seed's ds-1, and the only open one, so each test answers its own.
     * (A responder's screens ask about any open distress as they resume: tests make theirs once the screen is up.)
     */
    private fun newDistress(): String {
        // Resolving everything first makes the copy the only open distress, even when a test
        // already created one.
        resolveAll()
        val copy = backend.store.need("distresses", "ds-1").deepCopy()
        // Store.newId gives the copy its own id, and its status is set back to NEW.
        copy.addProperty("id", Store.newId())
        copy.addProperty("currentStatus", "NEW")
        return backend.store.save("distresses", copy).str("id")!!
    }

    private fun distress(id: String = "ds-1") = backend.store.need("distresses", id)

    /**
     * Ids of the distresses raised by u-guard. Comparing this list before and after an action
     * isolates the distress that action created.
     */
    private fun mine() = backend.store.all("distresses").filter { it.str("distressee.general.id") == "u-guard" }.map { it.str("id") }

    @Test
    fun theDistressButtonCountsDownThenRaisesTheAlert() {
        logInBeforeTheFirstFix("gabe.lindqvist@harbourguard.example", "Harbour-guard-1")
        val before = mine()
        val (main, _) = home()
        val button = main.findViewById<View>(R.id.distressButton)
        // The button is clicked only once it is visible.
        idleUntil { button.visibility == View.VISIBLE }
        button.performClick()

        val countdown = started<DistressStartActivity>(main)
        // Waits, with a longer limit than the default, for the countdown screen to start its next
        // activity.
        idleUntil(15) { shadowOf(countdown).peekNextStartedActivity() != null }
        val active = started<DistressActiveActivity>(countdown)

        // single() fails unless exactly one new distress of the guard's appeared during the
        // countdown.
        val raised = distress((mine() - before).single()!!)
        assertEquals("NEW", raised.str("currentStatus"))
        assertEquals(raised.str("id"), DistressManager.getInstance().activeDistress?.id)
        // The raiser's active screen shows the awaiting dialog.
        idleUntil { dialogOf(active) is DialogAwaiting }
        // The tray says a distress is running.
        assertEquals(active.getString(R.string.distress_in_progress), trayText(99910))
    }

    @Test
    fun aClientErrorEndsTheRetriesAndAnyOtherErrorRetries() {
        logInBeforeTheFirstFix("gabe.lindqvist@harbourguard.example", "Harbour-guard-1")
        // The location check an activity's resume runs; the alert goes out from the device's fix.
        LocationManager.getInstance().getLocationAfterWaiting()
        idleUntil { LocationManager.getInstance().myLocation != null }
        val before = mine()
        val raised = mutableListOf<Distress>()
        val viewModel = ActiveDistressStartViewModel()
        viewModel.outputDistressItem.subscribe { raised += it }

        // A 422 is a client error, so no retry follows. The sleep gives a retry time to happen,
        // and none does: nothing is emitted and nothing is stored.
        viewModel.tryLaterWithError(APIError(status = 422))
        Thread.sleep(1500)
        assertTrue(raised.isEmpty())
        assertEquals(before, mine())

        // An IOException is retried, and the retry raises exactly one distress, which is both
        // emitted and stored.
        viewModel.tryLaterWithError(IOException("timeout"))
        idleUntil { raised.isNotEmpty() }
        assertEquals(listOf(raised.single().id), mine() - before)
    }

    /** The push for a new distress opens the request screen, as the app hands a notification to the visible screen. */
    private fun requestFromPush(): Pair<String, DistressRequestActivity> {
        // The main screen is up before the distress exists, as the comment on newDistress
        // requires.
        val (main, _) = home()
        val id = newDistress()
        // The notification is handed to the visible main screen, which starts
        // DistressRequestActivity for that distress id.
        BaseApplication.instance.onNotificationWithActivity(
            NotificationParams(svc = UserMessage.Service.DISTRESS, type = NotificationParams.Type.NEW, oid = id, title = "Emergency"), main)
        val request = started<DistressRequestActivity>(main)
        idleUntil { dialogOf(request) is DialogDistressRequest }
        return id to request
    }

    @Test
    fun aResponderAcceptsARequestFromItsPush() {
        logInBeforeTheFirstFix("rita.okafor@harbourguard.example", "Harbour-resp-1")
        val (id, request) = requestFromPush()

        // Accepting closes the request screen and starts the active screen. The store then shows
        // u-resp as the responder, with status IN_PROGRESS_EN_ROUTE.
        tap(dialogOf(request), R.id.acceptButton)
        idleUntil { request.isFinishing }
        started<DistressActiveActivity>(request)
        assertEquals("u-resp", distress(id).str("responder.general.id"))
        assertEquals("IN_PROGRESS_EN_ROUTE", distress(id).str("currentStatus"))
        assertEquals(id, DistressManager.getInstance().activeDistress?.id)
    }

    @Test
    fun aResponderDeclinesARequestAndItStaysNew() {
        logInBeforeTheFirstFix("rita.okafor@harbourguard.example", "Harbour-resp-1")
        val (id, request) = requestFromPush()

        // Declining leaves the status NEW but records the decliner as the first statusAudit entry.
        tap(dialogOf(request), R.id.declineButton)
        idleUntil { request.isFinishing }
        assertEquals("NEW", distress(id).str("currentStatus"))
        assertEquals("u-resp", distress(id).objects("statusAudit").first().str("userId"))
        // Drains every intent the request screen started and checks that none of them targets
        // DistressActiveActivity.
        assertTrue(generateSequence { shadowOf(request).nextStartedActivity }.none { it.component?.className == DistressActiveActivity::class.java.name })
    }

    @Test
    fun theResponderStepsTheStatusForwardAndBack() {
        logInBeforeTheFirstFix("rita.okafor@harbourguard.example", "Harbour-resp-1")
        home()
        val id = newDistress()
        val manager = DistressManager.getInstance()
        // Accepts directly through the manager rather than through a push, and stores the accepted
        // distress as active only on success.
        manager.acceptDistress(id).subscribe { it.onSuccess { accepted -> manager.activeDistress = accepted } }
        idleUntil { manager.activeDistress != null }
        val active = launch(DistressActiveActivity::class.java)
        idleUntil { dialogOf(active) is DialogDistressResponder }

        // Forward moves the status to on site and back returns it to en route, in both the manager
        // and the store.
        tap(dialogOf(active), R.id.forwardsButton)
        idleUntil { manager.activeDistress?.currentStatus == IN_PROGRESS_ON_SITE }
        assertEquals("IN_PROGRESS_ON_SITE", distress(id).str("currentStatus"))

        tap(dialogOf(active), R.id.backwardButton)
        idleUntil { manager.activeDistress?.currentStatus == IN_PROGRESS_EN_ROUTE }
        assertEquals("IN_PROGRESS_EN_ROUTE", distress(id).str("currentStatus"))
    }

    @Test
    fun theEmergenciesTabListsTheCompanysDistresses() {
        logInBeforeTheFirstFix("sam.carter@harbourguard.example", "Harbour-scm-1")
        val id = newDistress()
        val (main, _) = home()
        // The operator reaches the emergencies list from the More tab. The poll below waits until
        // the new distress appears among its rows.
        val tab = openMoreTab(main, R.id.action_emergencies, "Emergency")
        idleUntil {
            val rows = tab.requireView().findViewById<ListView>(R.id.listView).adapter
            (0 until rows.count).any { (rows.getItem(it) as? Distress)?.id == id }
        }
    }

    @Test
    fun statusStepsAndWhoIsAskedToRespond() {
        // Forward runs en route, on site, safe on site, visual contact, all safe, resolved; back stops at en route.
        assertEquals(listOf(IN_PROGRESS_ON_SITE, IN_PROGRESS_SAFE_ON_SITE, IN_PROGRESS_VISUAL_CONTACT, IN_PROGRESS_ALL_SAFE, RESOLVED),
            generateSequence(IN_PROGRESS_EN_ROUTE.rightStatus()) { it.rightStatus() }.toList())
        // leftStatus is applied from all safe until it returns null, which gives the chain that
        // stops at en route.
        assertEquals(listOf(IN_PROGRESS_VISUAL_CONTACT, IN_PROGRESS_SAFE_ON_SITE, IN_PROGRESS_ON_SITE, IN_PROGRESS_EN_ROUTE),
            generateSequence(IN_PROGRESS_ALL_SAFE.leftStatus()) { it.leftStatus() }.toList())
        // New, assigned and resolved statuses have no step in either direction.
        listOf(NEW, NEW_ASSIGNED, RESOLVED, RESOLVED_ABORTED).forEach { assertNull(it.rightStatus()); assertNull(it.leftStatus()) }

        logInBeforeTheFirstFix("rita.okafor@harbourguard.example", "Harbour-resp-1")
        val manager = DistressManager.getInstance()
        // Builds a bare Distress with only the ids, the status and an optional responder.
        fun of(distressee: String, status: Distress.Status, responder: String? = null) = Distress(id = Store.newId(), currentStatus = status,
            distressee = User(general = User.General(id = distressee)), responder = responder?.let { User(general = User.General(id = it)) })
        val open = of("u-cust", NEW)
        // Another user's new distress should be requested. Once added with addRequestedDistress,
        // it is not requested again.
        assertTrue(manager.shouldRequestDistress(open))
        manager.addRequestedDistress(open)
        assertFalse(manager.shouldRequestDistress(open))
        // A distress raised by the logged-in responder (u-resp) is never requested of them.
        assertFalse(manager.shouldRequestDistress(of("u-resp", NEW)))
        // A distress assigned to the logged-in responder is requested. Ones assigned to someone
        // else are not, whether new or in progress.
        assertTrue(manager.shouldRequestDistress(of("u-cust", NEW_ASSIGNED, "u-resp").also { manager.addRequestedDistress(it) }))
        assertFalse(manager.shouldRequestDistress(of("u-cust", NEW_ASSIGNED, "u-guard")))
        assertFalse(manager.shouldRequestDistress(of("u-cust", IN_PROGRESS_EN_ROUTE, "u-guard")))
    }

    @Test
    fun theOperatorAssignsAResponderThenAbortsTheDistress() {
        logInBeforeTheFirstFix("sam.carter@harbourguard.example", "Harbour-scm-1")
        val (main, home) = home()
        val id = newDistress()
        val manager = DistressManager.getInstance()
        // The users must be loaded first, so that the picker lists u-resp.
        idleUntil { UserManager.getInstance().users.any { it.general?.id == "u-resp" } }
        manager.refreshDistresses()
        idleUntil { manager.distresses.any { it.id == id } }

        // Showing the distress on the map opens its dialog. Its accept button opens the responder
        // picker, and picking u-resp assigns the distress as NEW_ASSIGNED.
        home.showItemOnMap(manager.distresses.first { it.id == id })
        tap(dialogOf(main), R.id.acceptButton)
        val picker = started<PickItemActivity>(main)
        val list = picker.findViewById<ListView>(R.id.listView)
        val row = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? User)?.general?.id == "u-resp" }
        list.performItemClick(null, row, 0)
        idleUntil { distress(id).str("currentStatus") == "NEW_ASSIGNED" }
        assertEquals("u-resp", distress(id).str("responder.general.id"))

        // The detail dialog gets its abort and assign actions with the next refresh of the distresses.
        idleUntil { manager.distresses.first { it.id == id }.responder != null }
        home.showItemOnMap(manager.distresses.first { it.id == id })
        manager.refreshDistresses()
        // Waits for the distress dialog, with no activity left pending, before trying to abort.
        idleUntil { dialogOf(main) is DialogDistress && shadowOf(main).peekNextStartedActivity() == null }
        var confirm: Intent? = null
        // Abort is tapped on each poll until a confirmation intent appears, because the abort
        // action exists only after the refresh.
        idleUntil {
            tap(dialogOf(main), R.id.abortButton)
            confirm = shadowOf(main).nextStartedActivity
            confirm != null
        }
        // Confirming in the dialog activity moves the distress to RESOLVED_ABORTED.
        val dialog = launch(DialogActivity::class.java, confirm)
        dialog.findViewById<Button>(R.id.positiveButton).performClick()
        idleUntil { distress(id).str("currentStatus") == "RESOLVED_ABORTED" }
    }
}
