/*
 * Robolectric tests that act as a guard, supervisor or manager: they log in, tap views, feed
 * scanned codes and pushes, and then check both the screens and the records in backend.store.
 * PatrolManager, TaskManager and UserManager are singletons that outlive each test instance, so
 * the @Before and @After hooks reset the backend and drop any active patrol. The helpers chain
 * together: startMain logs in and launches MainActivity, scanOnHome opens the home scanner, and
 * startPatrol waits for the intent that home queues for PatrolActiveActivity and launches it.
 * Several tests edit a stored user or definition before acting, to steer which case the app takes.
 */
package com.pelvovik.srm.operator.android

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Switch
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.pelvovik.core.android.activity.DialogActivity
import com.pelvovik.core.android.activity.EditItemActivity
import com.pelvovik.core.android.activity.ImageDialogActivity
import com.pelvovik.core.android.activity.PatrolActiveActivity
import com.pelvovik.core.android.activity.PatrolDefinitionEditActivity
import com.pelvovik.core.android.activity.PatrolDefinitionFilterActivity
import com.pelvovik.core.android.activity.PatrolDefinitionListActivity
import com.pelvovik.core.android.activity.PatrolDefinitionLocationsPickActivity
import com.pelvovik.core.android.activity.PatrolRequestActivity
import com.pelvovik.core.android.activity.PersonnelDashboardsActivity
import com.pelvovik.core.android.dialogs.DialogPatrolRequest
import com.pelvovik.core.android.fragment.HomeFragment
import com.pelvovik.core.android.fragment.PatrolDefinitionFragment
import com.pelvovik.core.android.helper.StaticData
import com.pelvovik.core.android.model.entity.PatrolDefinition
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.service.PatrolManager
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.srm.operator.android.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.bool
import server.num
import server.obj
import server.set
import server.str

/** Starting a patrol at its first checkpoint, running it, and assigning one from the definitions, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PatrolsTest : StandInTest() {
    /** Each test starts patrols in the stand-in: it starts again from the seed, and no patrol is left running. */
    @Before
    fun freshStore() {
        // Restarting gives each test the seeded store, so patrols() counts only what this test
        // created; the singleton's active patrol would otherwise carry over from the last test.
        backend.restart()
        PatrolManager.getInstance().clearActivePatrol()
    }

    /**
     * patrolRequested sets the system property without unsetting it, and system properties last
     * for the whole JVM, so it is cleared here for later tests.
     */
    @After
    fun close() {
        System.clearProperty("robolectric.createActivityContexts")
        closeLaunched()
        // Cleared again after closing because some tests end with a patrol still running, such as
        // the checkpoint-order test.
        PatrolManager.getInstance().clearActivePatrol()
    }

    /**
     * Login email and password for the account the backend knows as u-guard, which the patrol
     * records name as patroller; startMain passes first then second to logIn.
     */
    private val guard = "gabe.lindqvist@harbourguard.example" to "Harbour-guard-1"
    /**
     * The account whose back press on a running patrol offers to discard it, unlike the guard's.
     */
    private val supervisor = "omar.haddad@harbourguard.example" to "Harbour-sup-1"

    /**
     * Location is granted and the session made before MainActivity is created, so the activity
     * starts already logged in.
     */
    private fun startMain(user: Pair<String, String>): MainActivity {
        grantLocation()
        logIn(user.first, user.second)
        return launch(MainActivity::class.java)
    }

    /** Lets the screens' short delays pass: after(..) runs on a timer thread, then on the main looper. */
    private fun later() {
        // A real sleep is needed because the delay runs on another thread that Robolectric's clock
        // does not move; any delay under 400 ms has passed before idle() runs what it posted to
        // the main looper.
        Thread.sleep(400)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Keeps only patrols of the two seeded definitions, minus the seeded patrols pt-1 and pt-2, so
     * an empty list means the test started nothing and single() means it started exactly one.
     */
    private fun patrols() = backend.store.all("patrols").filter { it.str("patrolDefinition.id") in setOf("pd-1", "pd-2") && it.str("id") !in setOf("pt-1", "pt-2") }

    /** Taps the home map's scan button and lets the scanner read the code, as its camera does. */
    private fun scanOnHome(main: MainActivity, code: String) {
        // requireView throws until the fragment has made its view, so this waits for that first.
        idleUntil { main.supportFragmentManager.fragments.any { it is HomeFragment && it.view != null } }
        val home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first().requireView()
        val menu = home.findViewById<LinearLayout>(R.id.leftButtonMenuView)
        // The scan button is the first entry of the left menu when the menu has entries, otherwise
        // the plain left button.
        if (menu.childCount > 0) menu.getChildAt(0).performClick() else home.findViewById<View>(R.id.leftButton).performClick()
        scan(main, code)
    }

    /**
     * True when the resource's text is among the texts shown under the window's root, which
     * includes a snackbar's message.
     */
    private fun shows(activity: Activity, text: Int) = shownTexts(activity.window.decorView.rootView).contains(activity.getString(text))

    /** Moves the clock past an error's 3 s snackbar and its slide out, which a next error's snackbar waits for. */
    private fun untilTheSnackbarGoes(activity: Activity, text: Int) {
        // Without this, a second error's snackbar would wait behind the first and the next shows()
        // check could still match the old one; the assertion confirms the first is gone.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4))
        assertFalse(shows(activity, text))
    }

    /** Starts the patrol at its first checkpoint and opens the active patrol screen as the home map does. */
    private fun startPatrol(main: MainActivity, code: String): PatrolActiveActivity {
        scanOnHome(main, code)
        // peek leaves the intent queued, so nextStartedActivity on the next line still returns it
        // for launching.
        idleUntil { shadowOf(main).peekNextStartedActivity()?.component?.className == PatrolActiveActivity::class.java.name }
        val screen = launch(PatrolActiveActivity::class.java, shadowOf(main).nextStartedActivity)
        idleUntil { true }
        return screen
    }

    @Test
    fun aGuardStartsAPatrolAtItsFirstCheckpointOrIsToldWhyNot() {
        val main = startMain(guard)

        // A code that matches no checkpoint is rejected before any qualification check.
        scanOnHome(main, "QR-NOWHERE")
        idleUntil { shows(main, R.string.error_invalid_qr_code) }
        untilTheSnackbarGoes(main, R.string.error_invalid_qr_code)
        // The docklands round is a multi-site patrol, which this guard does not offer.
        scanOnHome(main, "QR-DOCK-1")
        idleUntil { shows(main, R.string.patrol_scan_error_user_not_qualified) }
        untilTheSnackbarGoes(main, R.string.patrol_scan_error_user_not_qualified)
        // Moving the guard to site-2 makes the mall's first checkpoint belong to another site,
        // which gives the wrong-site error.
        backend.store.need("users", "u-guard").set("details.assignedSite.id", "site-2")
        scanOnHome(main, "QR-MALL-1")
        idleUntil { shows(main, R.string.patrol_scan_error_user_wrong_site) }
        // None of the three rejected scans left a patrol behind.
        assertTrue(patrols().isEmpty())

        // Back on site-1, the same scan now starts the mall round.
        backend.store.need("users", "u-guard").set("details.assignedSite.id", "site-1")
        startPatrol(main, "QR-MALL-1")
        assertEquals("u-guard", patrols().single().str("patroller.general.id"))
        assertEquals("IN_PROGRESS", patrols().single().str("currentStatus"))
        // After the first checkpoint, the next expected code is the mall's second one.
        assertEquals("QR-MALL-2", PatrolManager.getInstance().getActivePatrol()?.nextCode())
    }

    /** The manager's request for the mall round reaches the guard's open app as a push; the app opens the request screen on it. */
    private fun patrolRequested(main: MainActivity): PatrolRequestActivity {
        // The request's map draws the checkpoints' labels on the screen's display, which Robolectric gives only when asked.
        System.setProperty("robolectric.createActivityContexts", "true")
        // The push names the definition only by its id pd-1, so the definitions must be loaded
        // before it arrives.
        idleUntil { PatrolManager.getInstance().definitionFromId("pd-1") != null }
        // Cleared so that started<> finds only the screen this push opens.
        shadowOf(main).clearNextStartedActivities()
        // The message goes to u-guard with type PATROL_START and object pd-1, matching the fields
        // the manager test later searches for.
        deliverPush(backend.store.notify("u-guard", "PATROL", "PATROL_START", "pd-1", "Patrol requested", "Please start Mall perimeter.", "u-scm"))
        val request = started<PatrolRequestActivity>(main)
        idleUntil { dialogOf(request) is DialogPatrolRequest }
        // The dialog shows both the request's text and the mall's site name.
        assertTrue(shownTexts(dialogOf(request)!!.view).containsAll(listOf("Please start Mall perimeter.", "Riverside Mall")))
        return request
    }

    @Test
    fun aGuardAcceptsAPatrolRequestedByPushAndStartsItAtTheFirstCheckpoint() {
        val main = startMain(guard)
        val request = patrolRequested(main)
        // The app acknowledges the message on receipt, before the guard answers the dialog.
        idleUntil { backend.store.all("messages").single { it.str("notificationType") == "PATROL_START" }.has("acknowledgedAt") }

        // Accepting leads to a scan on the request screen itself; the first checkpoint starts the
        // patrol and closes the screen.
        tap(dialogOf(request), R.id.acceptButton)
        scan(request, "QR-MALL-1")
        idleUntil { request.isFinishing }
        assertEquals("u-guard", patrols().single().str("patroller.general.id"))
        assertEquals("IN_PROGRESS", patrols().single().str("currentStatus"))
        val active = launch(PatrolActiveActivity::class.java, shadowOf(request).nextStartedActivity)
        idleUntil { true }
        // The active screen's title names the definition.
        assertTrue("Patrol: - Mall perimeter" in shownTexts(active.window.decorView.rootView))
        assertEquals("QR-MALL-2", PatrolManager.getInstance().getActivePatrol()?.nextCode())

        // Another request while the patrol runs opens no second request.
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Watched at application level so that a start from any context is seen.
        shadowOf(app).clearNextStartedActivities()
        deliverPush(backend.store.notify("u-guard", "PATROL", "PATROL_START", "pd-1", "Patrol requested", "Please start Mall perimeter.", "u-scm"))
        // Drains every queued start; none may be the request screen while a patrol runs.
        assertFalse(generateSequence { shadowOf(app).nextStartedActivity }.any { it.component?.className == PatrolRequestActivity::class.java.name })
    }

    @Test
    fun aGuardDeclinesAPatrolRequestAndNothingStarts() {
        val request = patrolRequested(startMain(guard))
        request.onBackPressed()
        // Back does not dismiss the request; only an explicit decline closes it.
        assertFalse(request.isFinishing)
        tap(dialogOf(request), R.id.declineButton)
        assertTrue(request.isFinishing)
        assertTrue(patrols().isEmpty())
        assertEquals(null, PatrolManager.getInstance().getActivePatrol())
    }

    @Test
    fun withoutTheBackendAPatrolStartsFromTheCachedDefinitions() {
        val main = startMain(guard)
        // Definitions must be cached before the backend goes down, or there would be nothing to
        // start from.
        idleUntil { PatrolManager.getInstance().getPatrolDefinitions().isNotEmpty() }
        backend.stop()
        try {
            startPatrol(main, "QR-MALL-1")
            assertEquals("pd-1", PatrolManager.getInstance().getActivePatrol()?.patrolDefinition?.id)
        } finally {
            // Restarted in finally so a failed assertion cannot leave the backend down.
            backend.restart()
        }
    }

    @Test
    fun checkpointsAreTakenInOrderAndSkippingAsksFirst() {
        val main = startMain(guard)
        val screen = startPatrol(main, "QR-MALL-1")

        // The car park comes after the loading bay: scanning it first asks before skipping.
        screen.onScanned("QR-MALL-3")
        later()
        // The prompt's buttons are found by searching the whole window; the ImageButton filter
        // picks the skip prompt's negative button.
        val skip = findAll(screen.window.decorView, R.id.negativeButton).filterIsInstance<ImageButton>().single()
        skip.performClick()
        // The negative answer declines the skip, so the loading bay is still next.
        assertEquals("QR-MALL-2", PatrolManager.getInstance().getActivePatrol()?.nextCode())

        screen.onScanned("QR-MALL-2")
        later()
        // Scanning the expected checkpoint moves on to the car park.
        assertEquals("QR-MALL-3", PatrolManager.getInstance().getActivePatrol()?.nextCode())

        // A guard cannot leave a running patrol.
        screen.onBackPressed()
        // The guard's back press does nothing, unlike the supervisor's.
        assertFalse(screen.isFinishing)
    }

    @Test
    fun aPatrolIsCompletedAtItsLastCheckpointAndTheBackendHearsOfIt() {
        // The guard offers mobile patrols too, for the docklands round, which has no site.
        backend.store.need("users", "u-guard").set("details.services", listOf("PATROL_SINGLE_SITE", "PATROL_MULTISITE"))
        // The active patrol's map draws its labels on the screen's display, which Robolectric gives only when asked.
        withActivityContexts {
            val main = startMain(guard)
            val screen = startPatrol(main, "QR-DOCK-1")

            screen.onScanned("QR-DOCK-2")
            later()
            // The docklands round has two checkpoints, so scanning the second completes it.
            idleUntil { patrols().single().str("currentStatus") == "RESOLVED_SUCCESSFUL" }
            // A completed patrol is no longer active in the manager.
            assertEquals(null, PatrolManager.getInstance().getActivePatrol())
            // The completion screen follows.
            idleUntil { shadowOf(screen).peekNextStartedActivity()?.component?.className == ImageDialogActivity::class.java.name }
        }
    }

    @Test
    fun aPatrolOfOneCheckpointWithATaskEndsOnlyOnceTheTaskIsResolved() {
        // The mall round becomes its first checkpoint alone, which asks for the nightly lock-up.
        backend.store.need("patrolDefinitions", "pd-1").set("locations", emptyList<Any>())
        backend.store.need("patrolDefinitions", "pd-1").set("firstLocation.taskId", "t-tpl-1")
        val screen = startPatrol(startMain(guard), "QR-MALL-1")
        val patrols = PatrolManager.getInstance()
        // The screen makes the guard a copy of the task and records it on the checkpoint.
        idleUntil { patrols.getActivePatrol()?.firstLocation?.taskId != null }
        // The task is found by the id recorded on the checkpoint, which belongs to the guard's
        // copy and not to the template t-tpl-1.
        val task = TaskManager.getInstance().getTaskWithId(patrols.getActivePatrol()!!.firstLocation!!.taskId!!)!!

        // Back from the task, not resolved: the patrol runs on.
        controllerOf(screen).pause().resume()
        assertNotNull(patrols.getActivePatrol())
        // Once the task is complete, the next resume ends the patrol successfully.
        TaskManager.getInstance().setTaskStatus(task, TaskItem.Status.RESOLVED_COMPLETE)
        controllerOf(screen).pause().resume()
        idleUntil { patrols().single().str("currentStatus") == "RESOLVED_SUCCESSFUL" }
    }

    @Test
    fun aSupervisorDiscardsARunningPatrol() {
        val main = startMain(supervisor)
        val screen = startPatrol(main, "QR-DOCK-1")

        // For the supervisor, back opens a confirmation dialog instead of being ignored.
        screen.onBackPressed()
        // Its negative button discards the patrol, which is stored as aborted.
        launch(DialogActivity::class.java, shadowOf(screen).nextStartedActivity).findViewById<View>(R.id.negativeButton).performClick()
        idleUntil { screen.isFinishing }
        idleUntil { patrols().single().str("currentStatus") == "RESOLVED_ABORTED" }
    }

    @Test
    fun aManagerFiltersTheDefinitionsAndAssignsOneToAGuard() {
        val main = startMain("sam.carter@harbourguard.example" to "Harbour-scm-1")
        // The dashboard needs the guard's user object, so the user list must be loaded first.
        idleUntil { UserManager.getInstance().users.any { it.general?.id == "u-guard" } }
        // startFrom only queues the intent, which the next line launches.
        PersonnelDashboardsActivity.Builder().apply { user = UserManager.getInstance().users.first { it.general?.id == "u-guard" } }.startFrom(main)
        val dashboard = launch(PersonnelDashboardsActivity::class.java, shadowOf(main).nextStartedActivity)

        // Opens the definition list in its assigning mode for this guard.
        dashboard.findViewById<View>(R.id.assignPatrolLayout).performClick()
        // The screen is turned once it is up: the list it then shows still assigns.
        val definitions = controllerOf(launch(PatrolDefinitionListActivity::class.java, shadowOf(dashboard).nextStartedActivity)).recreate().get()
        idleUntil { definitions.supportFragmentManager.fragments.any { it is PatrolDefinitionFragment && it.view != null } }
        val list = definitions.supportFragmentManager.fragments.filterIsInstance<PatrolDefinitionFragment>().single().requireView().findViewById<ListView>(R.id.listView)
        // The adapter holds rows that are not definitions, so only PatrolDefinition items count as
        // shown.
        fun shown() = (0 until list.adapter.count).mapNotNull { list.adapter.getItem(it) as? PatrolDefinition }
        idleUntil { shown().map { it.id }.toSet() == setOf("pd-1", "pd-2") }

        // Row 0 is the one that carries the filter button.
        list.adapter.getView(0, null, list).findViewById<View>(R.id.filterButtonLayout).performClick()
        val filter = launch(PatrolDefinitionFilterActivity::class.java, shadowOf(definitions).nextStartedActivity)
        // The site picker offers the sites the app has heard of.
        idleUntil { RegionManager.getInstance().sites.isNotEmpty() }
        filter.findViewById<View>(R.id.sitesLayout).performClick()
        pick(filter, "Riverside Mall")
        filter.findViewById<View>(R.id.updateButton).performClick()
        // Filtering on the mall's site leaves only pd-1 of the two definitions.
        idleUntil { shown().map { it.id } == listOf("pd-1") }

        // The row's position is looked up by id, since the filter row shifts positions; tapping it
        // sends the guard a PATROL_START for pd-1 and closes the list.
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as? PatrolDefinition)?.id == "pd-1" }, 0)
        idleUntil { backend.store.all("messages").any { it.str("recipientId") == "u-guard" && it.str("notificationType") == "PATROL_START" && it.str("objectId") == "pd-1" } }
        assertTrue(definitions.isFinishing)
    }

    /** Opens the definition list with its own defaults, where a row opens the editor, and taps the row. */
    private fun editDefinition(main: MainActivity, which: (PatrolDefinition) -> Boolean): PatrolDefinitionEditActivity {
        // Built without a user, so a row opens the editor instead of assigning.
        PatrolDefinitionListActivity.Builder().startFrom(main)
        val definitions = launch(PatrolDefinitionListActivity::class.java, shadowOf(main).nextStartedActivity)
        idleUntil { definitions.supportFragmentManager.fragments.any { it is PatrolDefinitionFragment && it.view != null } }
        val list = definitions.supportFragmentManager.fragments.filterIsInstance<PatrolDefinitionFragment>().single().requireView().findViewById<ListView>(R.id.listView)
        // Three definitions appear here: pd-1, pd-2 and an entry with a null id, which opens the
        // editor for a new definition.
        idleUntil { (0 until list.adapter.count).count { list.adapter.getItem(it) is PatrolDefinition } == 3 }
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as? PatrolDefinition)?.let(which) == true }, 0)
        return launch(PatrolDefinitionEditActivity::class.java, shadowOf(definitions).nextStartedActivity)
    }

    @Test
    fun aManagerCreatesAMobilePatrolDefinition() {
        val main = startMain("sam.carter@harbourguard.example" to "Harbour-scm-1")
        // The null-id entry is the new definition.
        val editor = editDefinition(main) { it.id == null }

        editor.findViewById<View>(R.id.nameLayout).performClick()
        // The name is edited on its own screen, and saving it closes that screen.
        val name = launch(EditItemActivity::class.java, shadowOf(editor).nextStartedActivity)
        name.findViewById<EditText>(R.id.longTextEditText).setText("Harbour night round")
        name.findViewById<View>(R.id.saveButton).performClick()
        idleUntil { name.isFinishing }
        editor.findViewById<View>(R.id.timeZoneLayout).performClick()
        // The time zone is picked by its English label from StaticData, while the store keeps its
        // name.
        pick(editor, StaticData.instance.timezones.first { it.name == "Europe/London" }.text_en)
        // A new definition has no route, so it turns mobile at once, and loses its site row.
        editor.findViewById<Switch>(R.id.mobilePatrolSwitch).performClick()
        assertEquals(View.GONE, editor.findViewById<View>(R.id.siteLayout).visibility)

        editor.findViewById<View>(R.id.submitButton).performClick()
        idleUntil { editor.isFinishing }
        // The definition is found by the name typed above; userPatrolAdHoc true is how the mobile
        // switch is stored.
        val created = backend.store.all("patrolDefinitions").single { it.str("definitionName") == "Harbour night round" }
        assertEquals("Europe/London", created.str("timezone"))
        assertEquals(true, created.bool("userPatrolAdHoc"))
    }

    @Test
    fun makingADefinitionWithARouteMobileDeletesItsRouteAfterAsking() {
        val main = startMain("sam.carter@harbourguard.example" to "Harbour-scm-1")
        val editor = editDefinition(main) { it.id == "pd-1" }

        // pd-1 has a route, so the switch asks first; the negative answer keeps the switch off and
        // the site set.
        editor.findViewById<Switch>(R.id.mobilePatrolSwitch).performClick()
        launch(DialogActivity::class.java, shadowOf(editor).nextStartedActivity).findViewById<View>(R.id.negativeButton).performClick()
        assertFalse(editor.findViewById<Switch>(R.id.mobilePatrolSwitch).isChecked)
        assertEquals("Riverside Mall", editor.patrolDef.site?.name)

        editor.findViewById<Switch>(R.id.mobilePatrolSwitch).performClick()
        // The positive answer confirms, so the route and site are cleared before saving.
        launch(DialogActivity::class.java, shadowOf(editor).nextStartedActivity).findViewById<View>(R.id.positiveButton).performClick()
        editor.findViewById<View>(R.id.submitButton).performClick()
        idleUntil { editor.isFinishing }
        val saved = backend.store.need("patrolDefinitions", "pd-1")
        assertEquals(null, saved.obj("site"))
        assertEquals(null, saved.obj("firstLocation"))
        // numCheckpoints reads back as a double, hence 0.0.
        assertEquals(0.0, saved.num("numCheckpoints"))
    }

    @Test
    fun aManagerAddsACheckpointToARouteByTappingTheMap() {
        // A checkpoint's numbered pin is drawn at the size of the screen's display, which only an activity made as a device makes it has.
        withActivityContexts { addACheckpoint() }
    }

    private fun addACheckpoint() {
        val main = startMain("sam.carter@harbourguard.example" to "Harbour-scm-1")
        val editor = editDefinition(main) { it.id == "pd-1" }
        // The count includes the first checkpoint: pd-1 shows 4, one firstLocation plus three in
        // locations.
        assertEquals("4", editor.findViewById<TextView>(R.id.locationsTextView).text.toString())

        // ShadowMapView.calls records every map call as a name and arguments; its size now marks
        // where this test's calls begin.
        val before = ShadowMapView.calls.size
        editor.findViewById<View>(R.id.locationsLayout).performClick()
        val drawing = launch(PatrolDefinitionLocationsPickActivity::class.java, shadowOf(editor).nextStartedActivity)
        idleUntil { ShadowMapView.calls.drop(before).any { it.first == "setOnMapClickListener" } }
        // The map hands the tapped place to the click listener the route drawing set.
        val listener = ShadowMapView.calls.drop(before).last { it.first == "setOnMapClickListener" }.second.single()!!
        // The listener's one-argument method taking a LatLng is its click handler, called by
        // reflection as the map would call it; isAccessible allows a non-public listener class.
        listener.javaClass.methods.first { it.parameterTypes.singleOrNull() == LatLng::class.java }
            .apply { isAccessible = true }.invoke(listener, LatLng(51.5, -0.12))
        drawing.findViewById<ImageButton>(R.id.backButton).performClick()
        // The tapped place is added to the route at once, so the editor shows 5.
        assertEquals("5", editor.findViewById<TextView>(R.id.locationsTextView).text.toString())

        editor.findViewById<View>(R.id.submitButton).performClick()
        idleUntil { editor.isFinishing }
        val saved = backend.store.need("patrolDefinitions", "pd-1")
        // Saved with 4 entries in locations, because the first of the 5 checkpoints is stored
        // apart as firstLocation; the new point is appended last.
        assertEquals(4, saved.getAsJsonArray("locations").size())
        assertEquals(51.5, saved.getAsJsonArray("locations").last().num("point.latitude"))
    }

    /**
     * Depth-first search that lists a view before its children and returns every match, not just
     * the first.
     */
    private fun findAll(view: View, id: Int): List<View> =
        (if (view.id == id) listOf(view) else emptyList()) +
            ((view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).flatMap { findAll(group.getChildAt(it), id) } } ?: emptyList())
}
