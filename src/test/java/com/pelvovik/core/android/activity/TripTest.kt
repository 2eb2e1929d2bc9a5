/*
 * Runs the trip flows of operators, clients, customers and drivers under Robolectric against one
 * backend that the whole class shares. The backend is started once and seeded with an available
 * driver and complete passenger profiles, then stopped after the last test. Each test seeds trips
 * straight into the store with newTrip, logs in as a role and opens the home screen. It then
 * drives dialogs and started activities through helpers and checks the trip's stored status or
 * fields. Because store state outlives each test, tests find their trips by id or by a
 * before-and-after comparison. The after step closes launched activities and clears TripManager's
 * active trip.
 */
package com.pelvovik.core.android.activity

import android.app.DatePickerDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import com.pelvovik.srm.operator.android.ShadowMapView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import com.pelvovik.core.android.R
import com.pelvovik.core.android.dialogs.DialogAwaiting
import com.pelvovik.core.android.dialogs.DialogTripFeedback
import com.pelvovik.core.android.dialogs.DialogTripRequest
import com.pelvovik.core.android.dialogs.DialogTripResponder
import com.pelvovik.core.android.dialogs.DialogTripSummary
import com.pelvovik.core.android.model.entity.Location
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.model.entity.Trip
import com.pelvovik.core.android.model.entity.Trip.Status.*
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.service.EventManager
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.service.TripManager
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.srm.operator.android.started
import com.pelvovik.srm.operator.android.tap
import com.pelvovik.srm.operator.android.trayText
import com.pelvovik.srm.operator.android.dialogOf
import com.pelvovik.srm.operator.android.home
import com.pelvovik.srm.operator.android.activity.MainActivity
import org.robolectric.shadows.ShadowDialog
import com.pelvovik.srm.operator.android.closeLaunched
import com.pelvovik.srm.operator.android.idleUntil
import com.pelvovik.srm.operator.android.openMoreTab
import com.pelvovik.srm.operator.android.logInBeforeTheFirstFix
import com.pelvovik.srm.operator.android.readyForTheMap
import com.pelvovik.srm.operator.android.shownTexts
import com.pelvovik.srm.operator.android.startBackend
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.BackendStandIn
import server.Store
import server.brief
import server.json
import server.now
import server.set
import server.status
import server.str

/** Trips: the operator's map and tab, a client's booking and feedback, and the driver's flow. */
@RunWith(RobolectricTestRunner::class)
class TripTest {
    companion object {
        private lateinit var backend: BackendStandIn

        @BeforeClass @JvmStatic
        fun start() {
            // readyForTheMap prepares the backend for map screens before the users below are
            // seeded; all tests of the class then share this state.
            backend = startBackend().apply { readyForTheMap() }
            // The driver is on shift by the river.
            backend.store.need("users", "u-drv").set("operational.status", "AVAILABLE")
                .set("operational.location", json("point" to json("latitude" to 51.505, "longitude" to -0.1)))
            // The client's and the customer's profiles are complete, as booking asks.
            listOf("u-client", "u-cust").forEach { backend.store.need("users", it).set("general.photoUrl", "${System.getProperty("pelvovik.api.baseUrl")}/media/none.png")
                .set("general.phoneNumber", json("country" to "GB", "prefix" to "+44", "number" to "7700900009"))
                .set("details.verifications.phoneVerified", true) }
        }

        @AfterClass @JvmStatic
        fun stop() {
            // The robolectric.createActivityContexts property is cleared together with the
            // backend, so whatever value it holds does not outlive this class.
            backend.stop()
            System.clearProperty("robolectric.createActivityContexts")
        }
    }

    @After
    fun close() {
        closeLaunched()
        // The active trip lives in the TripManager singleton; clearing it keeps one test's running
        // trip from steering the next test's home screen or tray.
        TripManager.getInstance().setActiveTrip(null)
    }

    /** A trip of Cody Brown's from the Festival Hall to the Tower, with this status and driver. */
    private fun newTrip(status: String, driver: String? = null, passenger: String = "u-cust"): String {
        // Builds a stop in the shape the planned route uses: a point of latitude and longitude
        // plus an address.
        val stop = { lat: Double, lng: Double, address: String -> json("point" to json("latitude" to lat, "longitude" to lng), "address" to address) }
        // Store.newId gives the record id and Store.code the readable trip code; the passenger's
        // brief profile carries the pick-up point as its location, and status sets the given
        // status on the built record.
        val trip = json("id" to Store.newId(), "tripId" to "T-" + Store.code(), "tripType" to backend.store.need("tripTypes", "trt-std"),
            "passenger" to json("user" to brief(backend.store.need("users", passenger))!!.set("operational.location", json("point" to json("latitude" to 51.5055, "longitude" to -0.1165)))),
            "plannedRoute" to json("pickUpLocation" to stop(51.5055, -0.1165, "Festival Hall"), "route" to listOf(stop(51.5081, -0.0759, "Tower")),
                "distance" to 3000, "time" to 6),
            "currentStatusTimestamp" to now()).status(status, passenger)
        // A driver is added only when one is given, so trips created without one are stored with
        // no driver.
        driver?.let { trip.set("driver", json("user" to brief(backend.store.need("users", it)))) }
        // Returns the saved record's id; the !! fails at once if the store returned none.
        return backend.store.save("trips", trip).str("id")!!
    }

    /**
     * Reads the stored record on every call, so checks made after an update see its newest state.
     */
    private fun trip(id: String) = backend.store.need("trips", id)

    /**
     * Lists a view and all its descendants depth first, each parent before its children, so
     * callers can take the first clickable view inside a layout.
     */
    private fun descendants(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.children?.flatMap { descendants(it) }?.toList() ?: emptyList())

    /** The car button: the left map button, or the last of its menu when the home screen has several. */
    private fun tapCar(main: MainActivity) {
        idleUntil { RegionManager.getInstance().securityCompany != null }
        val menu = main.findViewById<LinearLayout>(R.id.leftButtonMenuView)
        (if (menu.childCount > 0) menu.getChildAt(menu.childCount - 1) else main.findViewById(R.id.leftButton)).performClick()
    }

    /** The car button, then the pick-up row's location picker, on which the Festival Hall and the Tower are picked: the trip's summary. */
    private fun summaryOfATripToTheTower(main: MainActivity): com.pelvovik.core.android.dialogs.DialogBase {
        tapCar(main)
        val rows = dialogOf(main)!!.view.findViewById<LinearLayout>(R.id.locationsLayout)
        // The first clickable view inside the locations layout is the pick-up row, which opens the
        // location picker.
        descendants(rows).first { it.hasOnClickListeners() }.performClick()
        // saveLocations is called on the picker directly, pick-up first and destination second,
        // instead of tapping points on its map.
        started<LocationsPickActivity>(main).saveLocations(listOf(Location("Festival Hall", point = Point(51.5055, -0.1165)), Location("Tower", point = Point(51.5081, -0.0759))))
        // The summary dialog replaces the request only after the picked locations come back, so
        // the test waits for it.
        idleUntil { dialogOf(main) is DialogTripSummary }
        return dialogOf(main)!!
    }

    private fun confirm(from: AppCompatActivity) {
        // Waits until the confirmation screen has been started, then takes that DialogActivity
        // from the caller's started activities and presses its positive button.
        idleUntil { shadowOf(from).peekNextStartedActivity() != null }
        started<DialogActivity>(from).findViewById<Button>(R.id.positiveButton).performClick()
    }

    private fun tripOnMap(id: String): Trip {
        val manager = TripManager.getInstance()
        // Refreshing fetches the trips anew; the wait ends only when the manager's copy has the
        // same status as the store, so a copy from before an update is never returned.
        manager.refreshTrips()
        idleUntil { manager.trips.any { it.id == id && it.currentStatus?.name == trip(id).str("currentStatus") } }
        return manager.trips.first { it.id == id }
    }

    @Test
    fun theOperatorAssignsADriverThenAbortsTheTrip() {
        logInBeforeTheFirstFix("sam.carter@harbourguard.example", "Harbour-scm-1")
        val id = newTrip("NEW")
        val (main, home) = home()
        idleUntil { UserManager.getInstance().users.any { it.general?.id == "u-drv" } }

        // Shown on the map, a NEW trip opens the request dialog, whose positive button opens the
        // list of users to assign.
        home.showItemOnMap(tripOnMap(id))
        assertTrue(dialogOf(main) is DialogTripRequest)
        tap(dialogOf(main), R.id.positiveButton)
        val picker = started<PickItemActivity>(main)
        val list = picker.findViewById<ListView>(R.id.listView)
        // The driver's row is found by user id among the adapter's items, since the test does not
        // fix the order of users.
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as? User)?.general?.id == "u-drv" }, 0)
        idleUntil { trip(id).str("currentStatus") == "NEW_ASSIGNED" }
        assertEquals("u-drv", trip(id).str("driver.user.general.id"))

        // Once assigned, the trip opens the responder dialog instead; its left button asks for
        // confirmation and then aborts the trip.
        home.showItemOnMap(tripOnMap(id))
        assertTrue(dialogOf(main) is DialogTripResponder)
        tap(dialogOf(main), R.id.leftButton)
        confirm(main)
        idleUntil { trip(id).str("currentStatus") == "RESOLVED_ABORTED" }
    }

    @Test
    fun theTransportTabListsTheCompanysTrips() {
        logInBeforeTheFirstFix("sam.carter@harbourguard.example", "Harbour-scm-1")
        val id = newTrip("NEW")
        val (main, _) = home()
        // openMoreTab opens the transports tab through the More menu; the list's adapter is read
        // again on every poll until the seeded trip appears among its rows.
        val tab = openMoreTab(main, R.id.action_transports, "Trip")
        idleUntil {
            val rows = tab.requireView().findViewById<ListView>(R.id.listView).adapter
            (0 until rows.count).any { (rows.getItem(it) as? Trip)?.id == id }
        }
    }

    @Test
    fun aClientBooksATripOnceACardIsOnFileThenCancelsIt() {
        logInBeforeTheFirstFix("clara.jones@riverside.example", "Harbour-client-1")
        // The ids stored before booking let the test find the new trip as the single id not in
        // this list.
        val before = backend.store.all("trips").map { it.str("id") }
        val (main, _) = home()
        val summary = summaryOfATripToTheTower(main)
        tap(summary, R.id.timeLayout)
        assertTrue(ShadowDialog.getLatestDialog() is DatePickerDialog)
        // The time row opens a date picker, which is dismissed without a choice.
        ShadowDialog.getLatestDialog().dismiss()

        // No card on file: the card service refuses, and the app offers the payment details.
        tap(summary, R.id.acceptButton)
        confirm(main)
        assertEquals(PaymentDetailsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        // The unchanged list of trip ids shows that the refused attempt created no trip.
        assertEquals(before, backend.store.all("trips").map { it.str("id") })

        var saved = false
        // Saves a payment method through the app's own API and waits for the call to complete
        // before accepting again.
        NetworkServices.getInstance().usersAPI.patchPaymentMethodId("pm_card_visa").subscribe { saved = true }
        idleUntil { saved }
        tap(summary, R.id.acceptButton)
        idleUntil { dialogOf(main) is DialogAwaiting }
        // single fails unless exactly one trip is new since the first list was taken.
        val booked = backend.store.all("trips").single { it.str("id") !in before }
        assertEquals("u-client", booked.str("passenger.user.general.id"))
        assertEquals("NEW", booked.str("currentStatus"))
        assertEquals("trt-std", booked.str("tripType.id"))
        // The booked trip becomes TripManager's active trip.
        assertEquals(booked.str("id"), TripManager.getInstance().getActiveTrip()?.id)
        // The tray keeps a notice of the running trip until it ends.
        assertEquals(main.getString(R.string.trip_notification_active_trip_message), trayText(99940))

        // The awaiting dialog's negative button cancels the booked trip.
        tap(dialogOf(main), R.id.negativeButton)
        // The stand-in's store changes before its answer reaches the app: wait for the app's notice.
        idleUntil { booked.str("currentStatus") == "RESOLVED_CANCELLED" && main.getString(R.string.trip_cancel_label) in shownTexts(main.window.decorView) }
        // Once the trip has ended, the tray notice with the same id is gone.
        idleUntil { trayText(99940) == null }
    }

    @Test
    fun aCustomerBooksATripOfAnotherTypeAndTheHomeMapShowsIt() {
        logInBeforeTheFirstFix("cody.brown@mail.example", "Harbour-cust-1")
        var saved = false
        // The payment method is saved before the home screen opens, so the acceptance below goes
        // straight to booking.
        NetworkServices.getInstance().usersAPI.patchPaymentMethodId("pm_card_visa").subscribe { saved = true }
        idleUntil { saved }
        val (main, _) = home()
        val summary = summaryOfATripToTheTower(main)
        // The cancellation policy opens as a web page.
        tap(summary, R.id.cancellationPolicyTextView)
        // The web view must have loaded an HTTPS address for the policy.
        assertTrue(android.webkit.URLUtil.isHttpsUrl(shadowOf(started<WebViewActivity>(main).findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl))

        // The type row offers the region's types; the customer picks the secure one instead of the first.
        tap(summary, R.id.typeLayout)
        val types = started<TripTypeActivity>(main)
        val list = types.findViewById<ListView>(R.id.listView)
        // The secure type's row is found by its id, not by its position in the list.
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as? Trip.Type)?.id == "trt-sec" }, 0)
        // After a choice, the confirm button is both shown and enabled.
        assertTrue(types.findViewById<View>(R.id.button).let { it.isShown && it.isEnabled })
        types.findViewById<View>(R.id.button).performClick()
        // The summary's type row then shows the label of the secure type.
        assertEquals(main.getString(R.string.transport_type_transport_secure), summary.view.findViewById<TextView>(R.id.typeTextView).text.toString())

        // The map's recorded calls are cleared before booking, so drawn() returns only what is
        // drawn after acceptance.
        ShadowMapView.calls.clear()
        tap(summary, R.id.acceptButton)
        idleUntil { dialogOf(main) is DialogAwaiting }
        // The booking is found by passenger and NEW status, since the shared store may hold trips
        // made by other tests of this class.
        val booked = backend.store.all("trips").single { it.str("passenger.user.general.id") == "u-cust" && it.str("currentStatus") == "NEW" }
        assertEquals("trt-sec", booked.str("tripType.id"))
        // The booked trip is drawn with the customer's way from where the device is to the pick-up.
        assertTrue(ShadowMapView.drawn().filterIsInstance<PolylineOptions>().any { it.points == listOf(LatLng(51.5033, -0.113), LatLng(51.5055, -0.1165)) })
    }

    @Test
    fun bookingIsRefusedWhileATripRunsOrThePaymentFailed() {
        // The running trip is seeded before login, so the home screen can find it when it first
        // resumes.
        val id = newTrip("IN_PROGRESS_EN_ROUTE", driver = "u-drv", passenger = "u-client")
        logInBeforeTheFirstFix("clara.jones@riverside.example", "Harbour-client-1")
        val (main, _) = home()
        val tripManager = TripManager.getInstance()
        // The home screen picks up the client's running trip as it resumes.
        idleUntil { tripManager.getActiveTrip()?.id == id }
        tapCar(main)
        idleUntil { main.getString(R.string.trip_action_label_in_progress) in shownTexts(main.window.decorView) }
        // While the trip runs, the car button shows the in-progress label and starts no booking
        // screen.
        assertNull(shadowOf(main).peekNextStartedActivity())

        // The trip is aborted for a failed card payment: it ends, and the payment details are asked for again.
        trip(id).status("RESOLVED_ABORTED", null).set("paymentStatus", "PAYMENT_AUTHORISATION_FAILED")
        // The stored trip is updated for later reads, and the manager's active trip is set to a
        // copy with the same changes, which the open home screen then acts on.
        tripManager.setActiveTrip(tripManager.getActiveTrip()!!.copy(currentStatus = RESOLVED_ABORTED, paymentStatus = Trip.PaymentStatus.PAYMENT_AUTHORISATION_FAILED))
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        confirm(main)
        assertEquals(PaymentDetailsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        // Ending the trip this way leaves no active trip.
        assertNull(tripManager.getActiveTrip())
    }

    @Test
    fun aFinishedTripAsksOnceForItsRating() {
        // A resolved trip of this client makes the home screen open the feedback dialog right
        // after login.
        val id = newTrip("RESOLVED", driver = "u-drv", passenger = "u-client")
        logInBeforeTheFirstFix("clara.jones@riverside.example", "Harbour-client-1")
        var (main, _) = home()
        idleUntil { dialogOf(main) is DialogTripFeedback }
        val feedback = dialogOf(main)!!.view
        (feedback.findViewById<ViewGroup>(R.id.ratingBar)).getChildAt(3).performClick()
        feedback.findViewById<View>(R.id.submitButton).performClick()
        idleUntil { trip(id).str("passengerFeedback.rating") == "4" }

        // The home screen is closed and opened again; idleUntil { true } lets pending work run
        // once before checking that the feedback dialog does not come back.
        closeLaunched()
        main = home().first
        idleUntil { true }
        assertFalse(dialogOf(main) is DialogTripFeedback)
    }

    @Test
    fun theDriverAcceptsATripThenDrivesIt() {
        val id = newTrip("NEW_ASSIGNED", driver = "u-drv")
        logInBeforeTheFirstFix("dana.kim@harbourguard.example", "Harbour-drv-1")
        val (main, _) = home()
        // The request screen is started for this trip's id, and the test waits until its dialog
        // holds the request.
        TripRequestActivity.Builder().apply { tripId = id }.startFrom(main)
        val request = started<TripRequestActivity>(main)
        idleUntil { dialogOf(request) is DialogTripRequest }

        // Accepting moves the stored trip to IN_PROGRESS_EN_ROUTE, and the request screen finishes
        // and hands over to the active trip screen.
        tap(dialogOf(request), R.id.positiveButton)
        idleUntil { request.isFinishing }
        assertEquals("IN_PROGRESS_EN_ROUTE", trip(id).str("currentStatus"))
        val active = started<TripActiveActivity>(request)
        // The responder dialog is ready once it holds this trip.
        idleUntil { (dialogOf(active) as? DialogTripResponder)?.trip?.id == id }

        // Its positive button steps the trip one status to the right, to IN_PROGRESS_ON_SITE,
        // which shows first in the store and then in the manager's active trip.
        tap(dialogOf(active), R.id.positiveButton)
        idleUntil { trip(id).str("currentStatus") == "IN_PROGRESS_ON_SITE" }
        idleUntil { TripManager.getInstance().getActiveTrip()?.currentStatus == IN_PROGRESS_ON_SITE }

        // The map's left button reports an incident on the trip.
        active.findViewById<View>(R.id.leftButton).performClick()
        // The incident report starts with an active event whose public description is filled in
        // with the trip's code.
        assertEquals(IncidentReportActivity::class.java.name, shadowOf(active).nextStartedActivity.component?.className)
        assertEquals(active.getString(R.string.trip_incident_default_description, trip(id).str("tripId")),
            EventManager.getInstance().activeEvent?.general?.descriptions?.publicDescription)

        // The office hands the trip to another driver: the next location update is refused, and the tray says so.
        synchronized(backend.store) { trip(id).set("driver.user.general.id", "u-resp") }
        // The trip ends here: its notice leaves the tray.
        idleUntil { trayText(123) == active.getString(R.string.trip_reassigned_successfully_label) && trayText(99940) == null }
    }

    @Test
    fun theDriverDeclinesATripOrFindsItTaken() {
        // One trip is assigned to this driver and is declined; the other is assigned to another
        // driver and is found taken on acceptance.
        val declined = newTrip("NEW_ASSIGNED", driver = "u-drv")
        val taken = newTrip("NEW_ASSIGNED", driver = "u-resp")
        logInBeforeTheFirstFix("dana.kim@harbourguard.example", "Harbour-drv-1")
        val (main, _) = home()
        // Starts a request screen for a trip and returns it once its request dialog is showing.
        fun request(id: String): TripRequestActivity {
            TripRequestActivity.Builder().apply { tripId = id }.startFrom(main)
            return started<TripRequestActivity>(main).also { idleUntil { dialogOf(it) is DialogTripRequest } }
        }

        val first = request(declined)
        tap(dialogOf(first), R.id.negativeButton)
        idleUntil { first.isFinishing }
        assertEquals("NEW", trip(declined).str("currentStatus"))
        // Declining returns the trip to NEW with no driver.
        assertNull(trip(declined).str("driver.user.general.id"))

        val second = request(taken)
        tap(dialogOf(second), R.id.positiveButton)
        idleUntil { second.getString(R.string.trip_request_error_already_resolved_or_assigned) in shownTexts(second.window.decorView) }
        // The error is shown first, and the screen then finishes within the shorter limit of 5.
        idleUntil(5) { second.isFinishing }
        // The other driver keeps the taken trip.
        assertEquals("u-resp", trip(taken).str("driver.user.general.id"))
    }

    @Test
    fun theTripOptionsHandTheTripBack() {
        logInBeforeTheFirstFix("dana.kim@harbourguard.example", "Harbour-drv-1")
        val (main, _) = home()
        var finished: Trip? = null
        // The builder takes a bare Trip with only an id; onFinish receives the trip when the
        // screen is left by its back button.
        TripOptionsActivity.Builder(Trip(id = "t-options")).apply { onFinish = { finished = it } }.startFrom(main)
        val options = started<TripOptionsActivity>(main)
        options.findViewById<View>(R.id.notesButton).performClick()
        // The notes button opens the item editor.
        assertEquals(EditItemActivity::class.java.name, shadowOf(options).nextStartedActivity.component?.className)
        options.findViewById<View>(R.id.backButtonView).performClick()
        assertEquals("t-options", finished?.id)
        assertTrue(options.isFinishing)
    }

    /**
     * generateSequence starts at the step right of IN_PROGRESS_EN_ROUTE and follows rightStatus
     * until it returns null, so the list holds every later step in order and also proves that the
     * chain ends at RESOLVED.
     */
    @Test
    fun tripStatusSteps() {
        // The driver's steps run from en route to the pick-up through the drop-off to resolved.
        assertEquals(listOf(IN_PROGRESS_ON_SITE, IN_PROGRESS_SAFE_ON_SITE, IN_PROGRESS_VISUAL_CONTACT, IN_PROGRESS_TRIP_EN_ROUTE,
            IN_PROGRESS_TRIP_DESTINATION_ON_SITE, IN_PROGRESS_TRIP_DESTINATION_SAFE_ON_SITE, RESOLVED),
            generateSequence(IN_PROGRESS_EN_ROUTE.rightStatus()) { it.rightStatus() }.toList())
        assertEquals(IN_PROGRESS_EN_ROUTE, IN_PROGRESS_ON_SITE.leftStatus())
        // leftStatus steps back one; from the drop-off it returns to the trip en route step.
        assertEquals(IN_PROGRESS_TRIP_EN_ROUTE, IN_PROGRESS_TRIP_PASSENGER_DROPPED_OFF.leftStatus())
        // The drop-off is not in the main chain above, yet its next step is still RESOLVED.
        assertEquals(RESOLVED, IN_PROGRESS_TRIP_PASSENGER_DROPPED_OFF.rightStatus())
        // States before the driver starts, and the final states, have no next driver step.
        listOf(NEW, NEW_ASSIGNED, RESOLVED, RESOLVED_CANCELLED).forEach { assertNull(it.rightStatus()) }
        // The operator may reassign until the passenger is in the car, and abort after.
        assertEquals(NEW_ASSIGNED, NEW_ASSIGNED.rightStatusForOperator())
        assertNull(IN_PROGRESS_TRIP_EN_ROUTE.rightStatusForOperator())
        // A trip can still be cancelled while the driver is en route to the pick-up, but not once
        // on site.
        assertTrue(Trip(currentStatus = IN_PROGRESS_EN_ROUTE).isCancellable())
        assertFalse(Trip(currentStatus = IN_PROGRESS_ON_SITE).isCancellable())
    }
}
