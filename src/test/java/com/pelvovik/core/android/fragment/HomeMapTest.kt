/*
 * Drives the operator app's Home tab under Robolectric against a backend started once per class,
 * and checks what the map draws and what its taps, buttons and menus open. Before each test,
 * location is granted, an account is logged in and MainActivity is launched, and the test waits
 * until the Home fragment has built its map artists. What was drawn is read back from the calls
 * ShadowMapView records, filtered by option type, points and z-index. Tests change backend state
 * directly in its store, under the store's lock, and then wait with idleUntil for the app's polls.
 * Screens started by taps are launched from the intents the shadows recorded, and closeLaunched
 * closes them after each test.
 */
package com.pelvovik.core.android.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.gson.JsonParser
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.BarcodeScannerActivity
import com.pelvovik.core.android.activity.CallActivity
import com.pelvovik.core.android.activity.LocationServicesWarningActivity
import com.pelvovik.core.android.activity.PatrolActiveActivity
import com.pelvovik.core.android.activity.PickItemActivity
import com.pelvovik.core.android.activity.TaskActivity
import com.pelvovik.core.android.activity.DialogActivity
import com.pelvovik.core.android.activity.EventActivity
import com.pelvovik.core.android.dialogs.DialogDistressRequest
import com.pelvovik.core.android.dialogs.DialogEvent
import com.pelvovik.core.android.dialogs.DialogOperator
import com.pelvovik.core.android.dialogs.DialogPatrolFull
import com.pelvovik.core.android.dialogs.DialogPatrolRequest
import com.pelvovik.core.android.dialogs.DialogSite
import com.pelvovik.core.android.dialogs.DialogUser
import com.pelvovik.core.android.dialogs.DialogZone
import com.pelvovik.core.android.maps.ImageMapArtist
import com.pelvovik.core.android.maps.MapArtist
import com.pelvovik.core.android.model.entity.Surface
import com.pelvovik.core.android.service.PatrolManager
import com.pelvovik.core.android.view.MapImageView
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.srm.operator.android.ShadowMapView
import com.pelvovik.srm.operator.android.activity.MainActivity
import com.pelvovik.srm.operator.android.closeLaunched
import com.pelvovik.srm.operator.android.controllerOf
import com.pelvovik.srm.operator.android.grantLocation
import com.pelvovik.srm.operator.android.idleUntil
import com.pelvovik.srm.operator.android.launch
import com.pelvovik.srm.operator.android.logIn
import com.pelvovik.srm.operator.android.shownTexts
import com.pelvovik.srm.operator.android.startBackend
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.BackendStandIn
import server.str

/** The operator's live map on the Home tab, drawn through the map stand-in, with its buttons and dialogs. */
@RunWith(RobolectricTestRunner::class)
class HomeMapTest {
    companion object {
        private lateinit var backend: BackendStandIn

        /** As on a device, each screen has its own context on the display (the map's text markers are drawn for it). */
        @BeforeClass @JvmStatic
        fun start() {
            // The property is set before any activity of the class is created. stop clears it, so
            // later test classes keep Robolectric's default.
            System.setProperty("robolectric.createActivityContexts", "true")
            // One backend serves every test in the class. Changes one test makes to its store,
            // such as the moved distress, stay in place for the tests that run after it.
            backend = startBackend()
        }

        @AfterClass @JvmStatic
        fun stop() {
            System.clearProperty("robolectric.createActivityContexts")
            backend.stop()
        }
    }

    /**
     * The drawn polygons are compared with ==, so these corner lists must match the drawn point
     * lists exactly, in order.
     */
    private val zone = listOf(LatLng(51.49, -0.05), LatLng(51.49, 0.0), LatLng(51.52, 0.0), LatLng(51.52, -0.05))
    private val mall = listOf(LatLng(51.505, -0.076), LatLng(51.505, -0.0748), LatLng(51.506, -0.0748), LatLng(51.506, -0.076))
    /**
     * Marker checks compare positions with ==, so these points must equal, exactly, the
     * coordinates the app draws.
     */
    private val responder = LatLng(51.501, -0.09)
    private val me = LatLng(51.5033, -0.113)

    private lateinit var main: MainActivity
    private lateinit var home: HomeFragment

    @Before
    fun openTheHomeTab() {
        grantLocation()
        logIn("omar.haddad@harbourguard.example", "Harbour-sup-1")
        // Cleared before launch so that drawn() holds only what this test's map draws.
        ShadowMapView.calls.clear()
        main = launch(MainActivity::class.java)
        // Takes the first HomeFragment attached to the activity; first() throws if the Home tab is
        // not attached at launch.
        home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
        // Map drawing starts only after the fragment's artists exist, so every test begins from
        // this point.
        idleUntil(30) { home.artistsCreated() }
    }

    @After
    fun close() = closeLaunched()

    /**
     * Returns every polygon drawn so far, oldest first, including repeats from redraws; tests take
     * the newest with last.
     */
    private fun polygons() = ShadowMapView.drawn().filterIsInstance<PolygonOptions>()
    /** The markers drawn at this point on this layer (users -40, me -30), newest last. */
    private fun markers(at: LatLng, layer: Float = -40f) =
        ShadowMapView.drawn().filterIsInstance<MarkerOptions>().filter { it.position == at && it.zIndex == layer }
    /**
     * Polylines, which the tests treat as routes, kept in draw order like the polygons.
     */
    private fun routes() = ShadowMapView.drawn().filterIsInstance<PolylineOptions>()

    /** Opens the left button's menu (for this user: scan, then filter) and taps one of its entries, as the user does. */
    private fun tapLeftMenu(entry: Int) {
        val menu = home.requireView().findViewById<LinearLayout>(R.id.leftButtonMenuView)
        home.leftButton.performClick()
        assertEquals(View.VISIBLE, menu.visibility)
        // Checking that there are exactly two entries means a change to the menu fails here,
        // rather than the test tapping the wrong entry by index.
        assertEquals(2, menu.childCount)
        (menu.getChildAt(entry) as ImageView).performClick()
    }

    @Test
    fun theMapDrawsTheStandInsItemsAndFollowsThemOnItsTimer() {
        // Both the zone and the mall are drawn as polygons, each matched by its exact corner list.
        idleUntil(30) { polygons().any { it.points == zone } && polygons().any { it.points == mall } }
        // The device's own point is drawn twice: once on the -30 layer and once on the users' -40
        // layer. All three markers must appear.
        idleUntil(30) { markers(responder).isNotEmpty() && markers(me, -30f).isNotEmpty() && markers(me).isNotEmpty() }

        // The distress moves on the stand-in; with a distress known the map polls every 5 s and follows it,
        // and the poll also brings the patrol definitions' routes.
        val moved = LatLng(51.51, -0.1)
        // Replaces the distressee's location member in place, under the store's lock, so the next
        // poll reads the new point.
        synchronized(backend.store) { distressee().add("location", JsonParser.parseString("""{"point": {"latitude": 51.51, "longitude": -0.1}}""")) }
        val asked = System.currentTimeMillis()
        idleUntil(30) { markers(moved).isNotEmpty() }
        // Over a second passes between the change and the new marker, which shows the marker came
        // from a later poll and not from an immediate redraw.
        assertTrue(System.currentTimeMillis() - asked > 1000)
        // A four-point polyline is taken as a patrol definition's route.
        idleUntil(30) { routes().any { it.points.size == 4 } }
    }

    /**
     * Reads the operational part of the stored distressee; the !! fails the test if distress ds-1
     * is missing from the store.
     */
    private fun distressee() = backend.store.get("distresses", "ds-1")!!.getAsJsonObject("distressee").getAsJsonObject("operational")

    /**
     * Read under the lock because an earlier test in the class may have moved the distress, so the
     * marker is looked for wherever it now is.
     */
    private fun distressPoint() = synchronized(backend.store) {
        distressee().getAsJsonObject("location").getAsJsonObject("point").let { LatLng(it["latitude"].asDouble, it["longitude"].asDouble) }
    }

    @Test
    fun theLayerFilterHidesRespondersAndIsKept() {
        idleUntil(30) { markers(responder).isNotEmpty() && polygons().any { it.points == zone } }
        // Entry 1 is the filter, which opens the operator dialog with the layer checkboxes.
        tapLeftMenu(1)
        val dialog = home.dialogArtist.visibleDialog as DialogOperator
        // Clearing here leaves only the redraw the click causes. After it, a missing responder
        // marker means responders were not redrawn, and the zone's presence shows the other layers
        // were.
        ShadowMapView.calls.clear()
        dialog.view.findViewById<View>(R.id.respondersCheckbox).performClick()
        // The always-true condition, used here and below, only lets the work started by the click
        // run before the checks.
        idleUntil(30) { true }

        assertTrue(markers(responder).isEmpty())
        assertTrue(polygons().any { it.points == zone })
        val stored = PersistenceServices.getInstance().getString("operator.map.options")!!
        // The options are stored as JSON text under this key, and the check looks for the
        // responders flag set to false.
        assertTrue(stored, stored.contains("\"responders\":false"))

        // A new Home tab starts from the stored options.
        closeLaunched()
        // Running the @Before step again clears the recorded calls and launches a fresh
        // MainActivity, so anything drawn now starts from the stored options.
        openTheHomeTab()
        idleUntil(30) { polygons().any { it.points == mall } && markers(me, -30f).isNotEmpty() && UserManager.getInstance().users.isNotEmpty() }
        // Called directly once users have loaded, so the user markers are drawn with the restored
        // options before the check.
        home.onUpdatedUsers()
        assertTrue(markers(responder).isEmpty())
        // Removes the stored options so later tests start with the default layers.
        PersistenceServices.getInstance().putString("operator.map.options", null)
    }

    @Test
    fun tappingAnItemOpensItsDialog() {
        idleUntil(30) { polygons().any { it.points == zone } && polygons().any { it.points == mall } && markers(responder).isNotEmpty() }
        // Taps the map item drawn with these options, then lets the resulting work run so the
        // item's dialog is visible.
        fun tap(options: Any) { ShadowMapView.tap(options); idleUntil(30) { true } }

        // last picks the newest drawing, because redraws leave earlier options in the recorded
        // list.
        tap(polygons().last { it.points == zone })
        val zoneDialog = home.dialogArtist.visibleDialog as DialogZone
        assertTrue(shownTexts(zoneDialog.view).contains("Docklands"))

        tap(polygons().last { it.points == mall })
        assertTrue(shownTexts((home.dialogArtist.visibleDialog as DialogSite).view).contains("Riverside Mall"))

        tap(markers(responder).last())
        assertTrue(home.dialogArtist.visibleDialog is DialogUser)

        // The distress's current point is read from the store, since an earlier test may have
        // moved it.
        val distress = distressPoint()
        idleUntil(30) { markers(distress).isNotEmpty() }
        tap(markers(distress).last())
        assertTrue(home.dialogArtist.visibleDialog is DialogDistressRequest)

        idleUntil(30) { routes().any { it.points.size == 4 } }
        tap(routes().last { it.points.size == 4 })
        assertTrue(home.dialogArtist.visibleDialog is DialogPatrolRequest)

        // The newsfeed's first page puts its events on the map; the dialog's button opens the event.
        val quay = LatLng(51.5005, -0.019)
        // The event marker is matched by position alone, at any z-index.
        idleUntil(30) { ShadowMapView.drawn().any { it is MarkerOptions && it.position == quay } }
        tap(ShadowMapView.drawn().last { it is MarkerOptions && it.position == quay })
        val eventDialog = home.dialogArtist.visibleDialog as DialogEvent
        assertTrue(shownTexts(eventDialog.view).contains("Road closure on Quay Road"))
        eventDialog.view.findViewById<View>(R.id.button).performClick()
        // The button starts EventActivity from the main activity; the recorded intent shows this
        // without running the screen.
        assertEquals(EventActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun aRunningPatrolIsAbortedFromItsRouteAfterAsking() {
        // The guard's running mall patrol has reached its first checkpoint: its route so far is that one point.
        val route = listOf(LatLng(51.5051, -0.0759))
        // Waits for the one-point route, then taps its newest drawing to open the patrol dialog.
        idleUntil(30) { routes().any { it.points == route } }
        ShadowMapView.tap(routes().last { it.points == route })
        idleUntil(30) { true }
        (home.dialogArtist.visibleDialog as DialogPatrolFull).view.findViewById<View>(R.id.abortButton).performClick()
        // The abort asks for confirmation in a DialogActivity started from main. Launching that
        // screen from its intent and tapping its positive button confirms the abort.
        launch(DialogActivity::class.java, shadowOf(main).nextStartedActivity).findViewById<View>(R.id.positiveButton).performClick()
        // The abort has reached the backend once the stored patrol's status reads
        // RESOLVED_ABORTED.
        idleUntil(30) { backend.store.get("patrols", "pt-1")!!["currentStatus"].asString == "RESOLVED_ABORTED" }
        // The Home tab hears the answer and says so.
        idleUntil(30) { main.getString(R.string.label_patrol_aborted) in shownTexts(main.window.decorView) }
    }

    @Test
    fun theSurfaceButtonAddsTheFloorPlanWithTheMapsItemsOnIt() {
        idleUntil(30) { TaskManager.getInstance().getMaps().isNotEmpty() }
        // Both maps and sites are awaited before the surface selector is checked and tapped.
        idleUntil(30) { RegionManager.getInstance().sites.isNotEmpty() }
        assertEquals(View.VISIBLE, home.surfaceSelector.visibility)
        home.surfaceSelector.performClick()
        // The picker covers the Home tab, which resumes when it closes.
        val screen = controllerOf(main).pause()
        val picker = launch(PickItemActivity::class.java, shadowOf(main).nextStartedActivity)
        val list = picker.findViewById<ListView>(R.id.listView)
        // Index 0 is the geographical map, so item 1 is the floor plan.
        assertEquals(listOf("Geographical Map", "Riverside Mall ground floor"),
            (0 until list.adapter.count).map { (list.adapter.getItem(it) as Surface).name })
        list.performItemClick(null, 1, 0)
        picker.findViewById<View>(R.id.button).performClick()
        // Resuming main is what hands the Home tab back the picked surface.
        screen.resume()
        idleUntil(30) { true }

        // After the pick, both surfaces have artists keyed by surface id: an image artist for the
        // plan and a map artist for the geographic map.
        val floor = home.visibleSurfaceIdToArtists["sf-1"] as ImageMapArtist
        assertTrue(home.visibleSurfaceIdToArtists["google"] is MapArtist)
        // The image artist's view is private, so it is read by reflection; renaming that field
        // breaks this line.
        val view = ImageMapArtist::class.java.getDeclaredField("map").let { it.isAccessible = true; it.get(floor) }
        // The mall's corners fall on the plan's corners (the surface's fromGeo), as the image map view holds them.
        val polygons = MapImageView::class.java.getDeclaredField("polygons").apply { isAccessible = true }
        // Each coordinate is rounded to two decimals, so 0.9996 gives Math.round(99.96) = 100,
        // which is 1.0. Comparing as a set ignores corner order and repeated points.
        idleUntil(30) { (polygons.get(view) as List<*>).any { polygon -> (polygon as com.pelvovik.core.android.imagemap.Polygon).points
            .map { Math.round(it.longitude!! * 100) / 100.0 to Math.round(it.latitude!! * 100) / 100.0 }.toSet() == setOf(0.0 to 0.0, 1.0 to 0.0, 1.0 to 1.0, 0.0 to 1.0) } }
    }

    @Test
    fun theRightButtonCallsOperationsOrDialsWithoutThePermission() {
        val app = RuntimeEnvironment.getApplication()
        // Granted on the application, so CallActivity can place the call directly.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        home.rightButton.performClick()
        val callScreen = launch(CallActivity::class.java, shadowOf(main).nextStartedActivity)
        val started = mutableListOf<Intent>()
        // Drains each started intent into the list until one has an action, since the call screen
        // may start others first.
        idleUntil(30) { started.addAll(generateSequence { shadowOf(callScreen).nextStartedActivity }); started.any { it.action != null } }
        val call = started.first { it.action != null }
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:+442070000002", call.data.toString())

        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        home.rightButton.performClick()
        val again = launch(CallActivity::class.java, shadowOf(main).nextStartedActivity)
        // With the permission denied, the screen asks for it, and the test waits for that request
        // before answering.
        idleUntil(30) { shadowOf(again).lastRequestedPermission != null }
        // Answers request code 1 as denied. The screen then falls back to ACTION_DIAL and
        // finishes.
        again.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CALL_PHONE), intArrayOf(PackageManager.PERMISSION_DENIED))
        val dial = shadowOf(again).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertTrue(again.isFinishing)
    }

    @Test
    fun withLocationOffTheWarningOpensAndClosesOnceAFixArrives() {
        // Closes the usual launched MainActivity so this test can build its own and switch
        // providers off before it resumes.
        closeLaunched()
        // Providers are set on each context's LocationManager, so every context the app might
        // check is switched.
        fun providers(on: Boolean, vararg contexts: android.content.Context) = contexts.forEach {
            shadowOf(it.getSystemService(LocationManager::class.java)).apply {
                setProviderEnabled(LocationManager.GPS_PROVIDER, on)
                setProviderEnabled(LocationManager.NETWORK_PROVIDER, on)
            }
        }
        val app = RuntimeEnvironment.getApplication()
        // Built up to postCreate but not resumed, so the providers are already off when it
        // resumes.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().postCreate(null)
        try {
            providers(false, app, controller.get())
            controller.resume().visible()
            // Waits for a screen to be started from the application, then searches the queue for
            // the warning's intent.
            idleUntil(30) { shadowOf(app).peekNextStartedActivity() != null }
            val warningIntent = generateSequence { shadowOf(app).nextStartedActivity }
                .first { it.component?.className == LocationServicesWarningActivity::class.java.name }
            // Only created at first, so the providers on its own context can be switched off
            // before it starts.
            val warningScreen = Robolectric.buildActivity(LocationServicesWarningActivity::class.java, warningIntent).create()
            val warning = warningScreen.get()
            providers(false, warning)
            warningScreen.start().resume()
            idleUntil(30) { true }
            // With providers still off, the warning stays open.
            assertFalse(warning.isFinishing)

            providers(true, app, controller.get(), warning)
            // Once providers are back on, a fix is delivered through the application's
            // LocationManager; the warning should then finish.
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER)
                .apply { latitude = 51.5034; longitude = -0.113; accuracy = 5f; time = System.currentTimeMillis() + 1000 })
            idleUntil(30) { warning.isFinishing }
            warningScreen.pause().stop().destroy()
        } finally {
            // The finally block closes the test's own activity even when a check fails.
            controller.pause().stop().destroy()
        }
    }

    /** Hands the scanner's result back to the Home tab as the scanner screen would. */
    private fun scan(code: String) {
        // Entry 0 is the scanner, which is started for a result.
        tapLeftMenu(0)
        val scanner = shadowOf(main).nextStartedActivityForResult
        assertEquals(BarcodeScannerActivity::class.java.name, scanner.intent.component?.className)
        // The result carries the code under the extra key the Home tab reads.
        shadowOf(main).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra("barcode.scanner.code", code))
        idleUntil(30) { true }
    }

    @Test
    fun aScannedTaskCodeOpensTheTaskAndAnyOtherStartsAPatrol() {
        // The scan happens only after a task with this code has loaded.
        idleUntil(30) { TaskManager.getInstance().getTaskWithCode("QR-EXIT-N") != null }
        scan("QR-EXIT-N")
        // The first screen started after the scan must be TaskActivity.
        val task = generateSequence { shadowOf(main).nextStartedActivity }.first()
        assertEquals(TaskActivity::class.java.name, task.component?.className)

        // A code that no task and no patrol start has is refused on the spot.
        scan("QR-NOPE")
        idleUntil(30) { main.getString(R.string.error_invalid_qr_code) in shownTexts(main.window.decorView) }

        // This code matches a patrol start, so the test drains started screens until
        // PatrolActiveActivity is among them.
        scan("QR-DOCK-1")
        val started = mutableListOf<String?>()
        idleUntil(30) { started.addAll(generateSequence { shadowOf(main).nextStartedActivity }.map { it.component?.className }); PatrolActiveActivity::class.java.name in started }
        // The new patrol is found in the backend by its patroller id, read under the store's lock.
        val patrols = synchronized(backend.store) { backend.store.all("patrols").filter { it.str("patroller.general.id") == "u-sup" } }
        assertEquals(listOf("pd-2" to "IN_PROGRESS"), patrols.map { it.str("patrolDefinition.id") to it.str("currentStatus") })
        // Clears the active patrol held in PatrolManager so it does not carry over into later
        // tests.
        PatrolManager.getInstance().clearActivePatrol()
    }
}


