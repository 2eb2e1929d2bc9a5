/*
 * Runs a map home screen where a signed-in user can scan codes to open tasks or start patrols,
 * request and follow their own transport trip, and, as an operator, inspect and assign the
 * distresses, patrols, trips and users drawn on the map. onViewCreated builds the left-button menu
 * and subscribes to each manager's update stream. Each stream calls an onUpdated method that
 * rebuilds one map layer from that manager's current list, filtered by the persisted
 * DialogOperator options. Two self-rescheduling loops keep data fresh: updateThings asks the
 * managers to refresh on a Timer, and refreshTheMap polls nearby users and distresses on the
 * LocationManager interval. Network requests report back through subscribeOnceUI, and most
 * follow-up steps start from those callbacks.
 */
package com.pelvovik.core.android.fragment

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.view.setPadding

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.BarcodeScannerActivity
import com.pelvovik.core.android.activity.DebugActivity
import com.pelvovik.core.android.activity.DialogActivity
import com.pelvovik.core.android.activity.LocationServicesWarningActivity
import com.pelvovik.core.android.activity.LocationsPickActivity
import com.pelvovik.core.android.activity.PatrolActiveActivity
import com.pelvovik.core.android.activity.PaymentDetailsActivity
import com.pelvovik.core.android.activity.PickItemActivity
import com.pelvovik.core.android.activity.TaskActivity
import com.pelvovik.core.android.dialogs.DialogAddLocations
import com.pelvovik.core.android.dialogs.DialogAwaiting
import com.pelvovik.core.android.dialogs.DialogDistress
import com.pelvovik.core.android.dialogs.DialogDistressRequest
import com.pelvovik.core.android.dialogs.DialogEvent
import com.pelvovik.core.android.dialogs.DialogGeneric
import com.pelvovik.core.android.dialogs.DialogOperator
import com.pelvovik.core.android.dialogs.DialogPatrolFull
import com.pelvovik.core.android.dialogs.DialogPatrolRequest
import com.pelvovik.core.android.dialogs.DialogSite
import com.pelvovik.core.android.dialogs.DialogTripCustomer
import com.pelvovik.core.android.dialogs.DialogTripFeedback
import com.pelvovik.core.android.dialogs.DialogTripRequest
import com.pelvovik.core.android.dialogs.DialogTripResponder
import com.pelvovik.core.android.dialogs.DialogTripSummary
import com.pelvovik.core.android.dialogs.DialogUser
import com.pelvovik.core.android.dialogs.DialogZone
import com.pelvovik.core.android.helper.LocationsInflater
import com.pelvovik.core.android.maps.Artist
import com.pelvovik.core.android.maps.MapButtonFragment
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.entity.Distress
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.entity.Location
import com.pelvovik.core.android.model.entity.Patrol
import com.pelvovik.core.android.model.entity.PatrolDefinition
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.model.entity.Site
import com.pelvovik.core.android.model.entity.Trip
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.entity.Zone
import com.pelvovik.core.android.model.extensions.roleStringResource
import com.pelvovik.core.android.service.DistressManager
import com.pelvovik.core.android.service.LocationManager
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.NewsManager
import com.pelvovik.core.android.service.PatrolManager
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.service.TripManager
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.core.android.util.getDistanceString
import com.pelvovik.core.android.util.toPipedPieces
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.visibleOrNot
import com.pelvovik.core.android.util.dpToPx
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.pelvovik.core.android.view.AlwaysImageButton

import okhttp3.ResponseBody

import java.util.Timer
import java.util.TimerTask

class HomeFragment : MapButtonFragment() {

    /**
     * Every collaborator is a process-wide singleton fetched once per fragment instance; the four
     * internal ones can also be reached by other code in the same module.
     */
    private val taskManager: TaskManager = TaskManager.getInstance()
    private val newsManager: NewsManager = NewsManager.getInstance()
    private val userManager: UserManager = UserManager.getInstance()
    internal val tripManager: TripManager = TripManager.getInstance()
    internal val regionManager: RegionManager = RegionManager.getInstance()
    internal val patrolManager: PatrolManager = PatrolManager.getInstance()
    internal val distressManager: DistressManager = DistressManager.getInstance()
    private val baseApplication: BaseApplication = BaseApplication.instance
    private val locationManager: LocationManager = LocationManager.getInstance()
    private val persistenceServices: PersistenceServices = PersistenceServices.getInstance()

    /**
     * Layer filter flags. They are restored from storage in onViewCreated and written back by
     * updateOptions, and the *Clicked handlers switch a layer on by copying the options with that
     * flag set.
     */
    private var options: DialogOperator.Options = DialogOperator.Options()

    /**
     * Key under which the options are stored as Moshi JSON through persistenceServices.
     */
    private val keyOperatorOptions = "operator.map.options"

    /**
     * Built when the fragment is constructed. A non-null scanner result goes to barcodeSuccess or
     * barcodeError, and a null result does nothing.
     */
    private val barcodeLauncherHandler: ActivityResultLauncher<String> =
        BarcodeScannerActivity.launcherAndHandler(this) {
            it?.onSuccess(::barcodeSuccess)
            it?.onError(::barcodeError)
        }


    /**
     * The order matters here. The left-button menu needs the inflated view, and every manager
     * subscription is handed to untilDestroy. The options are restored before the first
     * refreshTheMap, so the layers draw with the saved filters.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Actions for the left-side control; how many there are decides below whether the control
        // is hidden, acts directly, or opens a menu.
        val buttons = mutableListOf<Button>()

        // The elvis operator binds tighter than ||, so each nullable check falls back to false on
        // its own. With no user at all, no scan button is added.
        if (persistenceServices.user?.hasPatrols()
                ?: false || persistenceServices.user?.hasCleaning()
                ?: false || persistenceServices.user?.hasGeneralInspection()
                ?: false || persistenceServices.user?.hasGeneralMaintenance()
                ?: false
        ) {
            buttons += Button(
                R.drawable.ic_icon_scan_qr,
                onClick = { scanQrCode() }
            )
        }

        if (baseApplication.appFlags.allowFilteringOnHomeScreen) {
            buttons += Button(
                R.drawable.icon_filter,
                onClick = { onFilterButtonClick() })
        }

        val user = persistenceServices.user
        if (user?.isCustomerOrClient == true) {
            buttons += Button(
                R.drawable.icon_car,
                onClick = { createTrip() })
        }

        // No buttons means the left control is hidden entirely.
        if (buttons.isEmpty()) {
            requireView().findViewById<AlwaysImageButton>(R.id.leftButton).visibleOrGone(false)
        } else if (buttons.size == 1) {
            // With exactly one button, its icon is tinted white and set as a bitmap on the left
            // button, and a tap runs that button's action directly without any menu.
            val drawable = buttons.first().icon.let { ResourcesCompat.getDrawable(resources, it, null) }
            drawable?.setTint(Color.WHITE)
            requireView().findViewById<AlwaysImageButton>(R.id.leftButton).setImageBitmap(drawable?.toBitmap())
            drawable?.setTint(Color.parseColor("#3A3A3A"))
            requireView().findViewById<AlwaysImageButton>(R.id.leftButton).setOnClickListener {
                buttons.first().onClick()
            }
        } else {
            // With two or more buttons, the left button only toggles leftButtonMenuView. Each
            // button becomes an ImageView appended to that menu in list order: scan, then filter,
            // then car, for whichever are present.
            requireView().findViewById<AlwaysImageButton>(R.id.leftButton).setOnClickListener { onLeftButtonClick() }

            buttons.forEach { button ->
                val imageButton = ImageView(context)
                imageButton.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )

                imageButton.setPadding(10.dpToPx(context).toInt())

                val drawable =
                    ResourcesCompat.getDrawable(resources, button.icon, null)
                // Menu icons are tinted sr_dark_grey, unlike the white icon used in the
                // single-button case.
                drawable?.setTint(ResourcesCompat.getColor(resources, R.color.sr_dark_grey, null))
                imageButton.setImageDrawable(drawable)

                imageButton.setOnClickListener { button.onClick() }

                requireView().findViewById<LinearLayout>(R.id.leftButtonMenuView)
                    .addView(imageButton)
            }
        }
        // The surface selector appears only when the app flag allows it; its list is built when it
        // is tapped.
        if (baseApplication.appFlags.showHomeScreenSurface) {
            showSurfaceSelectorButton(true)
            surfaceSelector.setOnClickListener { onSurfaceSelectorButtonClick() }
        }

        // When debugging is enabled, a long press on the right button reveals the left button even
        // if it was hidden for having no actions. Returning true consumes the long press.
        DebugActivity.whenEnabled {
            rightButton.setOnLongClickListener {
                requireView().findViewById<AlwaysImageButton>(R.id.leftButton)
                    .visibleOrGone(true)
                true
            }
        }

        // Any code produced by the debug binding goes straight to handlePatrolCode, skipping the
        // scanner.
        DebugActivity.bindIfEnabledTo(activity, requireView().findViewById(R.id.leftButton)) {
            handlePatrolCode(it)
        }


        // The home screen starts with only the Google map surface; task maps are offered through
        // the surface selector.
        val surfaces = listOf(googleMapSurface)
        setMaps(surfaces)


        // Each stream calls the matching onUpdated method, which rebuilds that layer. Every
        // subscription is passed to untilDestroy.
        tripManager.activeTripUpdated.subscribeUI {
            onTripUpdated()
        }.untilDestroy()

        regionManager.regionUpdated.subscribeUI {
            onUpdatedRegion()
        }.untilDestroy()

        regionManager.sitesUpdated.subscribeUI {
            onUpdatedSites()
        }.untilDestroy()

        userManager.usersUpdated.subscribeUI { onUpdatedUsers() }.untilDestroy()
        distressManager.distressesUpdated.subscribeUI {
            onUpdatedDistresses()
        }.untilDestroy()

        tripManager.tripsUpdated.subscribeUI {
            onUpdatedTrips()
        }.untilDestroy()

        patrolManager.patrolsUpdated.subscribeUI {
            onUpdatedPatrols()
        }.untilDestroy()

        newsManager.eventsUpdated.subscribeUI { onUpdatedEvents() }.untilDestroy()

        // A false value means there is no user. Every visible artist then drops, unselects and
        // undetails all of its items, and the dialog layer is hidden, so nothing from the previous
        // session stays on the map.
        persistenceServices.getUserUpdated().subscribeUI { notNull ->
            if (!notNull) {
                visibleSurfaceIdToArtists.values.forEach { artist ->
                    artist.removeAll()
                    artist.unselectAll()
                    artist.undetailAll()
                }
                dialogArtist.hide()
            }
        }.untilDestroy()


        // Only a missing stored value or a null adapter result falls back to the defaults from the
        // field initialiser.
        options = persistenceServices.getString(keyOperatorOptions)?.let {
            persistenceServices.moshi.adapter(DialogOperator.Options::class.java)
                .fromJson(it)
        } ?: options

        // Starts the refreshTheMap polling chain.
        refreshTheMap()
    }


    /**
     * Runs once the main map artists exist. The click handler ignores the user's own marker and
     * sends every other item to showItemOnMap. updateThings is called here because it returns
     * early until artists exist.
     */
    override fun onArtistsCreated() {
        super.onArtistsCreated()

        mapArtist.setAutoCentre()

        mapArtist.onClick = onClick@{ item ->
            if (item is User && item.isMe) return@onClick

            showItemOnMap(item)
        }

        updateThings()
    }

    override fun onImageMapArtistsCreated() {
        super.onImageMapArtistsCreated()

        // Handlers are attached only once the image-map mapping exists. Each handler passes its
        // own artist, so selection and camera moves happen on that surface instead of on
        // mapArtist.
        if (imageMapArtistsMappingCreated()) {
            mapSurfacesBackToImageMapArtists.values.forEach { artist ->
                artist.onClick = onClick@{ item ->
                    if (item is User && item.isMe) return@onClick

                    showItemOnMap(item, artist)
                }
            }
        }

        updateThings()
    }

    override fun onResume() {
        super.onResume()

        // The location services warning is checked only for a signed-in user.
        if (persistenceServices.user != null) {
            LocationServicesWarningActivity.startIfNeededFrom(requireActivity())
        }

        // Without an active trip, only the most recent trip (a limit of 1) is fetched, and the
        // result is handed to ActiveTripHandler.
        if (tripManager.getActiveTrip() == null) {
            tripManager.fetchRecentTrips(1).subscribeOnceUI {
                it.onSuccess(ActiveTripHandler(this))
            }
        }

        // Both loops are restarted on resume. updateThings reschedules itself only while isResumed
        // is true, so its Timer chain ends at the first run after the fragment stops being
        // resumed.
        refreshTheMap()
        updateThings()
    }

    /**
     * Only the first trip counts; an empty list does nothing.
     */
    private fun recentTripsSuccess(trips: List<Trip>) {
        trips.firstOrNull()?.let { moveToAfterTripMode(it) }
    }


    private fun onLeftButtonClick() {
        val l = requireView().findViewById<LinearLayout>(R.id.leftButtonMenuView)
        // Flips the menu's visibility: visible becomes hidden and anything else becomes visible.
        l.visibleOrNot(!(l.visibility == View.VISIBLE))
    }


    /**
     * The menu closes before the dialog opens. Each change made in the dialog goes through
     * updateOptions, which stores it and redraws every layer.
     */
    private fun onFilterButtonClick() {
        requireView().findViewById<LinearLayout>(R.id.leftButtonMenuView).visibleOrNot(false)

        val dialog = DialogOperator(dialogArtist)
        dialog.setOptions(options)
        dialog.onChange = { updateOptions(it) }
        dialog.show()
    }


    /**
     * An active patrol short-circuits scanning and reopens the patrol screen; otherwise the
     * scanner is launched with no input.
     */
    private fun scanQrCode() {
        requireView().findViewById<LinearLayout>(R.id.leftButtonMenuView).visibleOrNot(false)

        if (PatrolManager.getInstance().getActivePatrol() != null) {
            startActivity(Intent(activity, PatrolActiveActivity::class.java))
        } else {
            barcodeLauncherHandler.launch(null)
        }
    }

    /**
     * Checks run in order, and the first match wins. The active-patrol check repeats the one in
     * scanQrCode, because that state can change while the scanner is open.
     */
    private fun barcodeSuccess(it: String) {
        when {
            PatrolManager.getInstance().getActivePatrol() != null -> {
                val message = getString(R.string.error_patrol_in_progress)
                showSnackBar(message)
            }

            // Piped references and known task codes open a task; anything else is a patrol code.
            it.toPipedPieces().size > 1 || taskManager.getTaskWithCode(it) != null -> launchTask(it)

            else -> handlePatrolCode(it)
        }
    }

    /**
     * Every scanner error shows the same invalid-code message; the throwable is not inspected.
     */
    private fun barcodeError(it: Throwable) {
        showSnackBar(R.string.error_invalid_qr_code)
    }

    /**
     * Two forms are tried. With at least two pieces, the first is a reference and the second a
     * task id; a task found by that id is cloned with the reference, assigned to the current user
     * and opened. Otherwise the whole string is looked up as a task code. Example: pieces ["R1",
     * "7"] clone task 7 with reference "R1"; if task 7 is unknown, the full string falls through
     * to the code lookup.
     */
    internal fun launchTask(it: String) {
        val pieces = it.toPipedPieces()
        val taskReference = pieces.getOrNull(0)
        val taskId = pieces.getOrNull(1)
        if (taskReference != null && taskId != null) {
            val task = taskManager.getTaskWithId(taskId)
            if (task != null) {
                val cloned = taskManager.cloneTask(task, taskReference)
                taskManager.setTaskAssigneeMe(cloned)
                TaskActivity.startForTask(activity, cloned)
                return
            }
        }
        val task = taskManager.getTaskWithCode(it)
        if (task != null) {
            // Auto-start happens only when scanAutoStart is exactly true; null or false opens the
            // task without starting it. The cloned-task path above never passes autoStart.
            val scanAutoStart = task.scanAutoStart == true
            TaskActivity.startForTask(activity, task, autoStart = scanAutoStart)
        } else {
            // Neither the id form nor the code lookup found a task.
            showSnackBar(getString(R.string.error_invalid_qr_code))
        }
    }


    /**
     * The guard is repeated here because the debug binding calls this directly. The one-shot
     * subscription to outputPatrol is made before startPatrolFromCode, so it is in place when this
     * start reports its result. Progress stays visible until that single result arrives.
     */
    internal fun handlePatrolCode(it: String) {
        if (PatrolManager.getInstance().getActivePatrol() != null) {
            val message = getString(R.string.error_patrol_in_progress)
            showSnackBar(message)
        } else {
            showProgress(true)
            PatrolManager.getInstance().outputPatrol.subscribeOnceUI { output ->
                showProgress(false)
                output.onSuccess(PatrolCodeSuccessHandler(this))
                output.onError(PatrolCodeErrorHandler(this))
            }

            PatrolManager.getInstance().startPatrolFromCode(it)
        }
    }

    private fun patrolCodeSuccess(patrol: Patrol) {
        // The patrol value is not used; the active patrol screen is opened.
        startActivity(Intent(activity, PatrolActiveActivity::class.java))
    }

    private fun patrolCodeError(it: Throwable) {
        patrolError(it)
    }

    /**
     * Maps the failure type to a message and icon: wrong site, missing qualification, and anything
     * else treated as an invalid code.
     */
    internal fun patrolError(it: Throwable) {
        when (it) {
            is PatrolManager.SiteException -> {
                showError(R.string.patrol_scan_error_user_wrong_site, R.drawable.icon_site_notification)
            }
            is PatrolManager.QualificationException -> {
                showError(R.string.patrol_scan_error_user_not_qualified, R.drawable.icon_patrol_notification)
            }
            else -> {
                showError(R.string.error_invalid_qr_code, R.drawable.icon_scan_notification)
            }
        }
    }


    /**
     * Closes the menu and refuses with a message unless trips are available. It then opens the
     * add-locations dialog with two placeholder locations for pick-up and destination, and looks
     * up the address of the device position when one is known. The dialog, the picker and
     * CreateTripResultHandler all receive the same mutable list instance.
     */
    private fun createTrip() {
        requireView().findViewById<LinearLayout>(R.id.leftButtonMenuView).visibleOrNot(false)

        // stringResource is null only for AVAILABLE, so every other state shows its message and
        // returns here.
        getTripAvailability().stringResource()?.let {
            showSnackBar(it)
            return
        }

        val (pickUpLocation, dropOffLocation) =
            listOf(Location(activity?.getString(R.string.choose_pick_up_point_label)), Location(activity?.getString(R.string.choose_destination_label)))
        val locations = mutableListOf(pickUpLocation, dropOffLocation)
        val addLocationsDialog = DialogAddLocations(dialogArtist)
        addLocationsDialog.useIconsFor(LocationsInflater.Mode.TRANSPORT)
        // Choosing opens the full-screen picker with the current list, then closes this dialog.
        addLocationsDialog.selectAction = {
            showLocationPicker(locations)
            addLocationsDialog.close()
        }
        addLocationsDialog.setLocations(locations)
        addLocationsDialog.show()

        // Without a known device position, no address request is made and the placeholder labels
        // stay.
        locationManager.myPoint?.let { point ->
            tripManager.fetchAddress(point).subscribeOnceUI(CreateTripResultHandler(locations, addLocationsDialog))
        }
    }


    /**
     * Reasons a trip cannot be requested, in the order getTripAvailability checks them. Each maps
     * to a message string; AVAILABLE maps to none.
     */
    private enum class TripAvailability {
        TRIP_IN_PROGRESS,
        USER_NULL,
        USER_INCOMPLETE,
        REGION_DOES_NOT,
        COMPANY_DOES_NOT,
        AVAILABLE;

        fun stringResource(): Int? {
            return when (this) {
                TRIP_IN_PROGRESS -> R.string.trip_action_label_in_progress
                USER_NULL -> R.string.trip_action_label_user_null
                USER_INCOMPLETE -> R.string.trip_action_label_user_incomplete
                REGION_DOES_NOT -> R.string.trip_action_label_not_in_region
                COMPANY_DOES_NOT -> R.string.company_does_not_offer_transportation_label
                AVAILABLE -> null
            }
        }
    }

    /**
     * The first failing check wins: an active trip, no user, then a missing photo or phone or an
     * unverified phone. After that, customers need a region offering transport, and all other
     * users need a cached security company that matches their own and offers transport.
     */
    private fun getTripAvailability(): TripAvailability {
        if (tripManager.getActiveTrip() != null) return TripAvailability.TRIP_IN_PROGRESS
        val user = persistenceServices.user ?: return TripAvailability.USER_NULL
        if (!user.hasPhotoAndPhone() || !user.hasVerifiedPhone()) return TripAvailability.USER_INCOMPLETE
        if (user.isCustomer) {
            val region = regionManager.region
            return if (region == null || !region.hasTransport()) {
                TripAvailability.REGION_DOES_NOT
            } else {
                TripAvailability.AVAILABLE
            }
        } else {
            val companyId = user.general?.securityCompanyId
                ?: return TripAvailability.COMPANY_DOES_NOT
            val company = regionManager.securityCompany ?: return TripAvailability.COMPANY_DOES_NOT
            // If the cached company is not the user's own, the user's company is fetched and
            // cached, but this call still returns COMPANY_DOES_NOT. A later tap can pass once
            // setSecurityCompany has run. With no cached company at all, it returns without
            // fetching.
            if (company.id != companyId) {
                NetworkServices.getInstance().usersAPI.getSecurityCompany(companyId)
                    .subscribeOnceUI {
                        it.onSuccess { fetched -> regionManager.setSecurityCompany(fetched) }
                    }
                return TripAvailability.COMPANY_DOES_NOT
            }
            return if (company.hasTransport()) {
                TripAvailability.AVAILABLE
            } else {
                TripAvailability.COMPANY_DOES_NOT
            }
        }
    }


    /**
     * The picker opens preloaded with the given locations, and saving turns the chosen list into a
     * route request.
     */
    private fun showLocationPicker(locations: List<Location>) {
        val starter = LocationsPickActivity.pickTransportTask()
        starter.locations = locations
        starter.saveAction = { convertLocationsToRoute(it) }
        starter.startFrom(this)
    }


    /**
     * The progress shown here is hidden in the callback before success or failure is dispatched.
     * The same pattern is used by getTypesForRoute, bookTrip, cancelTrip and handlePatrolCode.
     */
    private fun convertLocationsToRoute(locations: List<Location>) {
        showProgress(true)
        val route = Trip.Route.fromLocations(locations)
        tripManager.fetchWaypointedRoute(route).subscribeOnceUI {
            showProgress(false)
            it.onSuccess(RouteTypesHandler(this))
            it.onError(RouteErrorHandler(this))
        }
    }

    private fun routeSuccess(route: Trip.Route) {
        getTypesForRoute(route)
    }

    /**
     * Any route failure shows the generic no-trip-options message.
     */
    private fun routeError(it: Throwable) {
        showNoTripError()
    }


    /**
     * The route is passed to the success handler along with the types, so the summary can be built
     * from both.
     */
    internal fun getTypesForRoute(route: Trip.Route) {
        showProgress(true)
        tripManager.fetchAvailableTypes(route).subscribeOnceUI {
            showProgress(false)
            it.onSuccess(TripTypesHandler(this, route))
            it.onError(TripTypesErrorHandler(this))
        }
    }

    /**
     * Any failure to fetch types shows the same no-trip-options message.
     */
    private fun typesError(it: Throwable) {
        showNoTripError()
    }


    internal fun showNoTripError() {
        showSnackBar(R.string.trip_no_trip_options_error_label)
    }


    /**
     * An empty type list is treated like a failed request. Otherwise a draft trip is built with
     * the current user at their current location as passenger, drawn on the map and focused.
     * Confirming books it, and closing removes the trip markers. The dialog is kept so setTrip can
     * show it again after a payment authorisation failure.
     */
    internal fun showTripSummary(route: Trip.Route, types: List<Trip.Type>) {
        if (types.isEmpty()) {
            showNoTripError()
            return
        }

        val person = Trip.TripPerson(locationManager.myUserWithCurrentLocation())
        val trip = Trip(passenger = person, plannedRoute = route)

        mapArtist.add(trip)
        mapArtist.moveTo(trip)

        val summaryDialog = DialogTripSummary(dialogArtist)
        summaryDialog.setTrip(trip)
        summaryDialog.setTypes(types)
        summaryDialog.positiveAction = { bookTrip(it) }
        summaryDialog.closeAction = { mapArtist.removeItemsForIdsMatching("trip") }
        summaryDialog.show()
        this.dialogTripSummary = summaryDialog
    }

    private fun bookTrip(trip: Trip) {
        showProgress(true)
        tripManager.bookTrip(trip).subscribeOnceUI {
            showProgress(false)
            it.onSuccess(BookTripSuccessHandler(this))
            it.onError(BookTripErrorHandler(this))
        }
    }

    private fun bookTripSuccess(trip: Trip) {
        tripManager.setActiveTrip(trip)
    }

    /**
     * Every booking error is shown as a payment problem, whatever its cause.
     */
    private fun bookTripError(it: Throwable) {
        showPaymentProblem()
    }

    /**
     * Cancel removes the draft trip markers, hides the dialog layer and closes. OK closes and
     * opens payment details from the dialog layer's activity.
     */
    internal fun showPaymentProblem() {
        val info = DialogActivity.OldBuilder()
        info.title = getString(R.string.payment_label)
        info.message = getString(R.string.label_payment_problem_label)
        info.negativeString = getString(R.string.cancel_action)
        info.positiveString = getString(R.string.ok_action)
        info.negativeAction = {
            mapArtist.removeItemsForIdsMatching("trip")
            dialogArtist.hide()
            it.close()
        }
        info.positiveAction = {
            it.close()
            PaymentDetailsActivity.startFrom(dialogArtist.activity)
        }
        info.startFrom(this)
    }

    private fun cancelTrip(trip: Trip) {
        showProgress(true)
        // A trip without an id throws here instead of sending a request; the exception goes to
        // whoever invoked the cancel action.
        val id = trip.id ?: throw Exception("Tried to cancel trip with no ID.")
        tripManager.cancelTrip(id).subscribeOnceUI {
            showProgress(false)
            it.onSuccess(CancelTripSuccessHandler(this))
            it.onError(CancelTripErrorHandler(this))
        }
    }

    private fun cancelTripSuccess(body: ResponseBody) {
        tripWasCancelled()
    }

    private fun cancelTripError(it: Throwable) {
        // A throwable without a message produces an empty snackbar text.
        showSnackBar(it.message ?: "")
    }

    /**
     * Dialogs for the user's own active trip. Non-null means the dialog was already shown, so
     * setTrip creates each one at most once, until a resolved trip clears both.
     */
    internal var dialogTrip: DialogTripCustomer? = null
    internal var dialogWait: DialogAwaiting? = null
    /**
     * Kept from showTripSummary so setTrip can reopen it after a failed payment authorisation.
     */
    private var dialogTripSummary: DialogTripSummary? = null

    /**
     * Shows the cancel notice, then marks the active trip RESOLVED_CANCELLED on a local copy and
     * sends it through setTrip's resolved path. With no active trip, only the snackbar appears.
     */
    internal fun tripWasCancelled() {
        showSnackBar(R.string.trip_cancel_label)
        val trip = tripManager.getActiveTrip() ?: return
        setTrip(trip.copy(currentStatus = Trip.Status.RESOLVED_CANCELLED))
    }


    /**
     * A resolved trip clears the active trip, its marker, both remembered dialogs and the dialog
     * layer, then may offer feedback. An unresolved trip replaces the trip markers and shows the
     * awaiting dialog before it starts, or the customer dialog afterwards.
     */
    private fun setTrip(trip: Trip) {
        if (trip.isResolved()) {
            tripManager.setActiveTrip(null)
            mapArtist.remove(trip)
            dialogTrip = null
            dialogWait = null
            dialogArtist.hide()

            // Only an abort caused by failed payment authorisation gets the payment dialog. The
            // kept summary is shown again, and its positive action books again.
            if (trip.currentStatus == Trip.Status.RESOLVED_ABORTED
                && trip.paymentStatus == Trip.PaymentStatus.PAYMENT_AUTHORISATION_FAILED
            ) {
                showPaymentProblem()
                dialogTripSummary?.show()
            }
            moveToAfterTripMode(trip)
        } else {
            val artist = mapArtist
            artist.removeItemsForIdsMatching("trip")
            artist.add(trip)

            if (trip.isNotStarted()) {
                if (dialogWait == null) {
                    val awstart = DialogAwaiting.forTransport(dialogArtist)
                    // The cancel action captures this trip object; cancelTrip uses only its id.
                    awstart.negativeAction = { cancelTrip(trip) }
                    awstart.show()
                    dialogWait = awstart
                }
            } else {
                if (dialogTrip == null) {
                    val tripDialog = DialogTripCustomer(dialogArtist)
                    tripDialog.negativeAction = {
                        cancelTrip(trip)
                    }
                    tripDialog.show()
                    dialogTrip = tripDialog
                }
                // Called on every update, not only when the dialog is created, so the open dialog
                // tracks the latest trip state.
                dialogTrip?.setTrip(trip)
            }
        }
    }

    private fun onTripUpdated() {
        // Trip markers are removed first, so with no active trip none remain on mapArtist.
        mapArtist.removeItemsForIdsMatching("trip")
        tripManager.getActiveTrip()?.let { setTrip(it) }
    }

    /**
     * The id is recorded before the status checks, so each trip is considered once. Example: a
     * trip passed in as RESOLVED_CANCELLED is recorded and returns at the status check, and it
     * will not show feedback on a later call either.
     */
    internal fun moveToAfterTripMode(trip: Trip) {
        if (tripManager.wasLastSummaryShown(trip.id)) return
        tripManager.setLastSummaryShown(trip.id)

        if (trip.currentStatus != Trip.Status.RESOLVED) return
        if (trip.passengerFeedback != null) return

        val tripFeedback = DialogTripFeedback(dialogArtist)
        tripFeedback.setTransport(trip)
        tripFeedback.show()
    }


    private fun onSurfaceSelectorButtonClick() {
        val taskMaps = taskManager.getMaps()
        // The Google map comes first, followed by any maps from the task manager.
        val maps = listOf(googleMapSurface) + taskMaps
        launchSurfaceSelector(maps)
    }

    /**
     * Persists the options, then reruns every layer builder, so a changed flag takes effect on all
     * visible surfaces. The list includes onUpdatedRegion, so its customer dialog check also runs
     * on each call.
     */
    private fun updateOptions(it: DialogOperator.Options) {
        options = it

        persistenceServices.putString(
            keyOperatorOptions,
            persistenceServices.moshi.adapter(DialogOperator.Options::class.java).toJson(options)
        )


        onUpdatedDistresses()
        onUpdatedPatrols()
        onUpdatedTrips()
        onUpdatedUsers()
        onUpdatedRegion()
        onUpdatedSites()
        onUpdatedEvents()
    }

    /**
     * The item and artist currently highlighted. showItemOnMap sets both together, and
     * deselectLastItem clears both together.
     */
    private var lastClicked: Any? = null
    private var lastClickedArtist: Artist? = null

    /**
     * Undoes the previous highlight first. Each type check opens that type's dialog. An item of
     * none of these types is still detailed, selected and focused.
     */
    fun showItemOnMap(item: Any, artist: Artist? = null) {
        deselectLastItem()

        if (item is Distress) {
            distressClicked(item)
        }
        if (item is User) {
            userClicked(item)
        }
        if (item is Zone) {
            zoneClicked(item)
        }

        if (item is Event) {
            eventClicked(item)
        }

        if (item is PatrolDefinition) {
            patrolDefinitionClicked(item)
        }

        if (item is Patrol) {
            patrolClicked(item)
        }

        if (item is Trip) {
            tripClicked(item)
        }

        if (item is Site) {
            siteClicked(item)
        }

        // The main map artist is used when no surface artist is given.
        val a = artist ?: mapArtist
        a.detailOnly(item)
        a.selectOnly(item)
        a.moveTo(item)

        // Closing whichever dialog is now visible undoes this highlight.
        dialogArtist.visibleDialog?.closeAction = { deselectLastItem() }

        lastClicked = item
        lastClickedArtist = a

        // Re-applies the current options so every map layer is redrawn.
        updateOptions(options)
    }

    /**
     * Undetails and unselects the item on the artist that highlighted it, then adds it again with
     * flag true. When nothing is selected, it only clears the fields.
     */
    private fun deselectLastItem() {
        lastClicked?.let {
            lastClickedArtist?.detail(it, false)
            lastClickedArtist?.select(it, false)
            lastClickedArtist?.add(it, true)
        }
        lastClicked = null
        lastClickedArtist = null
    }

    /**
     * The pending delayed updateThings run. It is cancelled whenever a new one is scheduled or
     * updateThings starts, so at most one is pending.
     */
    private var timerTask: TimerTask? = null

    /**
     * Delays in milliseconds for the updateThings loop: 5000 while any distress is known, 30000
     * otherwise.
     */
    private val updateMillisEmergency = 5000
    private val updateMillisNormal = 30000

    /**
     * Example: with one entry in distressManager.distresses, the next run is 5000 ms away; with
     * none, it is 30000 ms away. A new Timer is created per schedule. Its task posts updateThings
     * to the UI thread, and if the fragment has no activity by then, nothing runs and the chain
     * ends.
     */
    private fun updateThingsLater() {
        val updateMillis = if (distressManager.distresses.isNotEmpty()) {
            updateMillisEmergency
        } else {
            updateMillisNormal
        }

        timerTask?.cancel()
        val timer = Timer()
        val newTimerTask: TimerTask = object : TimerTask() {
            override fun run() {
                val t = this

                activity?.runOnUiThread { updateThings() }
            }
        }
        timer.schedule(newTimerTask, updateMillis.toLong())
        timerTask = newTimerTask
    }

    /**
     * Returns early without rescheduling when there is no user or no artists yet. The loop then
     * stays stopped until onArtistsCreated, onImageMapArtistsCreated or onResume calls this again.
     */
    internal fun updateThings() {
        timerTask?.cancel()

        if (PersistenceServices.getInstance().user == null) return

        if (!artistsCreated()) return

        persistenceServices.refreshUser()
        regionUpdateRequest()

        // Patrols, patrol definitions and trips refresh only when the app allows patrols and the
        // user has patrols. The user, region and distresses refresh on every run.
        if (baseApplication.appFlags.allowsPatrols) {
            if (persistenceServices.user?.hasPatrols() == true) {
                patrolManager.refreshPatrols()
                patrolManager.requestPatrolDefinitionsAsyncForApp(baseApplication.app)
                tripManager.refreshTrips()
            }
        }

        updateMyMarker()

        distressManager.refreshDistresses()

        if (isResumed) {
            updateThingsLater()
        }
    }


    /**
     * Switches the trips layer on; showItemOnMap persists this through updateOptions. A started
     * trip gets the responder dialog, and any other trip gets the request dialog. Both are in
     * operator mode, with abort and assign actions bound to this trip.
     */
    private fun tripClicked(trip: Trip) {
        options = options.copy(trips = true)

        if (trip.isStarted()) {
            val dr = DialogTripResponder(dialogArtist)
            dr.setTrip(trip)
            dr.setOperator(true)
            dr.leftAction = { tripAbort(trip) }
            dr.rightAction = { tripAssign(trip) }
            dr.show()
        } else {
            val dr = DialogTripRequest(dialogArtist)
            dr.trip = trip
            dr.setOperator(true)
            dr.negativeAction = { tripAbort(trip) }
            dr.positiveAction = { tripAssign(trip) }
            dr.show()
        }
    }

    /**
     * Switches the patrols layer on and opens the full patrol dialog, whose abort asks for
     * confirmation first.
     */
    private fun patrolClicked(patrol: Patrol) {
        options = options.copy(patrols = true)

        val dr = DialogPatrolFull(dialogArtist)
        dr.patrol = patrol
        dr.abortClicked = { patrolAbort(patrol) }
        dr.show()
    }

    /**
     * Definitions are offered for assignment; choosing one runs patrolAssign, which picks an
     * available, capable user.
     */
    private fun patrolDefinitionClicked(patrolDefinition: PatrolDefinition) {
        options = options.copy(patrols = true)

        val dp = DialogPatrolRequest(dialogArtist)
        dp.setPatrol(patrolDefinition)
        dp.setOperator(true)
        dp.setAssignAction { patrolAssign(patrolDefinition) }
        dp.show()
    }

    /**
     * Switches the sites layer on before showing the site dialog.
     */
    private fun siteClicked(site: Site) {
        options = options.copy(sites = true)

        val dialog = DialogSite(dialogArtist)
        dialog.setSite(site)
        dialog.show()
    }

    private fun zoneClicked(zone: Zone) {
        // In the SENTRY app, zones open no dialog, though showItemOnMap still highlights them.
        if (BaseApplication.instance.app == App.SENTRY) return

        val dialog = DialogZone(dialogArtist)
        dialog.setZone(zone)
        dialog.show()
    }


    private fun userClicked(user: User) {
        // Looks in the last fetched unresolved distresses, not the manager's list; the dialog
        // shows the first distress that involves this user, if any.
        val distress = unresolved.firstOrNull { it.involvesUser(user) }

        val du = DialogUser(dialogArtist)
        du.setUser(user)

        distress?.let { du.setDistress(it) }

        du.closeAction = { mapArtist.unselectAll() }
        du.show()
    }


    /**
     * A distress without a responder opens the request dialog, whose positive action assigns one;
     * otherwise the detail dialog opens.
     */
    private fun distressClicked(distress: Distress) {
        if (distress.responder == null) {
            val dd = DialogDistressRequest(dialogArtist)
            dd.distress = distress
            dd.positiveAction = { distressAssign(distress) }
            dd.show()
        } else {
            val dd = DialogDistress(dialogArtist)
            dd.setDistressItem(distress)
            dd.show()
        }
    }

    /**
     * After the base handling, a customer in an app where appHasRegion() is true gets a
     * non-closeable dialog with the service-unavailable texts. refreshTheMap and updateOptions
     * also call this.
     */
    override fun onUpdatedRegion() {
        super.onUpdatedRegion()
        if (regionManager.appHasRegion()) {
            val user = persistenceServices.user?.isCustomer ?: false

            if (user) {
                DialogGeneric(dialogArtist).apply {
                    title = getString(R.string.label_label_service_unavailable)
                    message = getString(R.string.label_label_no_service_available)
                    setCloseable(false)
                    show()
                }
            }
        }
    }

    /**
     * Event markers are replaced on mapArtist only, not on other visible surfaces, and regardless
     * of the options.
     */
    private fun onUpdatedEvents() {
        mapArtist.removeItemsForIdsMatching("event")
        mapArtist.add(newsManager.events, true)
    }

    private fun eventClicked(event: Event) {
        val dialog = DialogEvent(dialogArtist)
        dialog.setEvent(event)
        dialog.show()
    }

    /**
     * Tick counter in steps of 1000 that throttles the heavier part of refreshTheMap; it is reset
     * to 1000 after each heavy pass.
     */
    private var refreshCount = 1000

    /**
     * Reschedules first, and only while the map is displayed, so polling continues even before
     * artists exist. The user's marker updates on every tick, but users and distresses are fetched
     * only when the counter reaches 30000 with no unresolved distress, or 5000 with one. Example:
     * starting from 1000, that takes 29 ticks in the first case and 4 in the second.
     */
    private fun refreshTheMap() {
        if (LocationManager.getInstance().mapDisplayed) {
            val millis = LocationManager.getInstance().timerIntervalInstant
            activity?.after(millis) {
                refreshTheMap()
            }
        }

        if (!artistsCreated()) return

        updateMyMarker()

        refreshCount += 1000

        if (unresolved.isEmpty()) {
            if (refreshCount < 30000) return
        } else {
            if (refreshCount < 5000) return
        }

        onUpdatedRegion()
        refreshNearbyUsersOnMap()

        // The distress fetch also needs isResponder, which refreshDistressesOnMap checks.
        if (persistenceServices.user?.hasEmergencyResponse() == true) {
            refreshDistressesOnMap()
        }
        refreshCount = 1000
    }

    private fun refreshNearbyUsersOnMap() {
        // Nearby users are fetched only when the app flag allows it and someone is signed in.
        if (!BaseApplication.instance.appFlags.showNearbyUsers) return
        if (persistenceServices.user == null) return

        NetworkServices.getInstance().usersAPI.getUsers().subscribeOnceUI {
            it.onSuccess(::addUsersToMap)
        }
    }

    /**
     * Other users last drawn from the nearby-users request.
     */
    private var others: List<User> = emptyList()

    internal fun addUsersToMap(users: List<User>) {
        // Keeps other guards and responders, then drops anyone whose id is in distressedUserIds
        // from the last distress fetch. Example: a responder "u2" assigned to an unresolved
        // distress is not drawn as a user marker.
        others = users.filter { it.isNotMe && (it.isGuard || it.isResponder) }
        others = others.filter { it.general?.id !in distressedUserIds }

        mapArtist.removeItemsForIdsMatching("user")
        mapArtist.add(others)

        updateMyMarker()
    }

    /**
     * Unresolved distresses from the last fetch. They decide the refreshTheMap threshold and feed
     * the userClicked lookup.
     */
    private var unresolved: List<Distress> = emptyList()

    private fun refreshDistressesOnMap() {
        val user = persistenceServices.user ?: return
        if (!user.isResponder) return

        DistressManager.getInstance().fetchUnresolvedDistresses().subscribeOnceUI {
            it.onSuccess(DistressesRefreshHandler(this))
        }
    }

    private var distressedUserIds: List<String> = emptyList()

    /**
     * Example: fetched [A unresolved, distressee u1, no responder; B resolved] gives unresolved
     * [A] and distressedUserIds [u1]. Missing distressees or responders contribute no id.
     */
    internal fun addDistressesToMap(distresses: List<Distress>) {
        unresolved = distresses.filter { it.isNotResolved }

        distressedUserIds = unresolved.flatMap { listOf(it.distressee?.general?.id, it.responder?.general?.id) }.filterNotNull()

        mapArtist.removeItemsForIdsMatching("distress")
        mapArtist.add(unresolved)

        // The camera is fitted to all items only on the first non-empty fetch; hasMovedDistress
        // keeps it still until the list empties again.
        if (unresolved.isEmpty()) {
            hasMovedDistress = false
        } else {
            if (!hasMovedDistress) {
                hasMovedDistress = true
                mapArtist.moveToAll()
            }
        }
    }

    /**
     * True while the camera has already been moved for the current run of unresolved distresses.
     */
    private var hasMovedDistress = false

    private fun regionUpdateRequest() {
        // Region, sites and business clients are requested only when the user has a region id.
        PersistenceServices.getInstance().user?.general?.regionId?.let {
            regionManager.requestRegion(it)
            regionManager.refreshSites()
            regionManager.refreshBusinessClients()
        }
    }


    private fun onUpdatedTrips() {
        val dialog = dialogArtist.visibleDialog

        // An open responder dialog switches to the newest copy of its trip by id, with actions
        // rebound to that copy. A dialog whose trip is already resolved is closed. If the trip is
        // missing from the list, the dialog is left as is.
        if (dialog is DialogTripResponder) {
            val newestEquivalentTrip = tripManager.trips.firstOrNull { it.id == dialog.trip.id }
            if (dialog.trip.isNotResolved()) {
                if (newestEquivalentTrip != null) {
                    dialog.setTrip(newestEquivalentTrip)
                    dialog.showOperatorButtons(newestEquivalentTrip.isNotResolved())
                    dialog.leftAction = { tripAbort(newestEquivalentTrip) }
                    dialog.rightAction = { tripAssign(newestEquivalentTrip) }
                }
            } else {
                dialog.close()
            }
        }

        // An open request dialog is rebound to the newest copy of its trip, when one exists.
        if (dialog is DialogTripRequest) {
            val newestEquivalentTrip = tripManager.trips.firstOrNull { it.id == dialog.trip.id }
            newestEquivalentTrip?.let {
                dialog.trip = it
                dialog.negativeAction = { _ -> tripAbort(it) }
                dialog.positiveAction = { _ -> tripAssign(it) }
            }
        }

        // Each visible surface loses its trip markers and, if the trips layer is on, gets every
        // unresolved trip back.
        visibleSurfaceIdToArtists.values.forEach { artist ->
            artist.removeItemsForIdsMatching("trip")
            if (options.trips) {
                artist.add(tripManager.trips.filter { it.isNotResolved() }, true)
            }
        }
    }

    /**
     * A trip without an id does nothing. Otherwise, after confirmation, the dialog layer is hidden
     * and the abort result goes to TripAbortResultHandler.
     */
    private fun tripAbort(trip: Trip) {
        val id = trip.id ?: return
        confirmSureThen {
            dialogArtist.hide()
            tripManager.abortTrip(id).subscribeOnceUI(TripAbortResultHandler(this))
        }
    }

    private fun tripAssign(trip: Trip) {
        val id = trip.id ?: return

        // Candidates have transport and are available; chooseUser orders them by distance to the
        // pick-up point when the route has one.
        val users = userManager.users.filter { it.hasTransport() && it.isAvailable }
        val point = trip.plannedRoute?.pickUpLocation?.point
        chooseUser(getString(R.string.trip_assign_picker_label_select_driver), users, point) { user ->
            dialogArtist.hide()
            tripManager.assignTrip(id, user).subscribeOnceUI(TripAssignResultHandler(user, this))
        }
    }

    private fun onUpdatedPatrols() {
        val dialog = dialogArtist.visibleDialog

        // Same rebinding as for trips: an open patrol dialog follows the newest copy of its
        // patrol, or closes if its patrol is resolved.
        if (dialog is DialogPatrolFull) {
            val newestEquivalentPatrol = patrolManager.patrols.firstOrNull { it.id == dialog.patrol.id }
            if (dialog.patrol.isNotResolved()) {
                if (newestEquivalentPatrol != null) {
                    dialog.patrol = newestEquivalentPatrol
                    dialog.setButtons(newestEquivalentPatrol.isNotResolved())
                    dialog.abortClicked = { patrolAbort(newestEquivalentPatrol) }
                }
            } else {
                dialog.close()
            }
        }

        // With the patrols layer on, every definition and every unresolved patrol is redrawn on
        // each visible surface.
        visibleSurfaceIdToArtists.values.forEach {
            it.removeItemsForIdsMatching("patrol")
            if (options.patrols) {
                it.add(patrolManager.getPatrolDefinitions(), true)
                it.add(patrolManager.patrols.filter { p -> p.isNotResolved() }, true)
            }
        }
    }

    private fun patrolAbort(patrol: Patrol) {
        val id = patrol.id ?: return
        confirmSureThen {
            dialogArtist.hide()
            // After the result handler runs, updateThings refreshes the data and restarts its
            // timer.
            patrolManager.abortPatrol(id).subscribeOnceUI { PatrolAbortResultHandler(this)(it); updateThings() }
        }
    }

    private fun patrolAssign(patrolDefinition: PatrolDefinition) {
        // Candidates must be able to perform the definition and be available; they are ordered by
        // distance to the definition's first location.
        val users = userManager.users.filter {
            patrolDefinition.canBePerformedBy(it) && it.isAvailable
        }
        val point = patrolDefinition.firstLocation?.point
        chooseUser(getString(R.string.label_select_patroller), users, point) { user ->
            dialogArtist.hide()
            patrolManager.assignPatrol(patrolDefinition, user).subscribeOnceUI { PatrolAssignResultHandler(user, this)(it); updateThings() }
        }
    }

    /**
     * Guards and the responder-like roles form separate layers, each for available users only. The
     * user's own marker is redrawn afterwards.
     */
    fun onUpdatedUsers() {
        visibleSurfaceIdToArtists.values.forEach {
            it.removeItemsForIdsMatching("user")
            if (options.guards) {
                it.add(userManager.users.filter { user -> user.isAvailable && user.isGuard }, true)
            }
            if (options.responders) {
                it.add(userManager.users.filter { user -> user.isAvailable && (user.isResponder || user.isSupervisor || user.isManager || user.isSecurityCompanyManager) }, true)
            }
        }

        updateMyMarker()
    }

    private fun onUpdatedDistresses() {
        val dialog = dialogArtist.visibleDialog

        // An open detail dialog follows the newest copy of its distress only once that copy has a
        // responder. A resolved distress closes the dialog.
        if (dialog is DialogDistress) {
            val newestEquivalentDistress = distressManager.distresses.firstOrNull { it.id == dialog.distress.id }
            if (dialog.distress.isNotResolved) {
                if (newestEquivalentDistress?.responder != null) {
                    dialog.setDistressItem(newestEquivalentDistress)
                    dialog.setOperator(dialog.distress.isNotResolved)
                    dialog.abortAction = { distressAbort(newestEquivalentDistress) }
                    dialog.assignAction = { distressAssign(newestEquivalentDistress) }
                }
            } else {
                dialog.close()
            }
        }

        // When the newest copy of a requested distress has a responder, a detail dialog in
        // operator mode is opened for it. Otherwise the request dialog is rebound to the newest
        // copy.
        if (dialog is DialogDistressRequest) {
            val newestEquivalentDistress = distressManager.distresses.firstOrNull { it.id == dialog.distress.id }
            if (newestEquivalentDistress?.responder != null) {
                val distressDialog = DialogDistress(dialogArtist)
                distressDialog.setDistressItem(newestEquivalentDistress)
                distressDialog.setOperator(true)
                distressDialog.abortAction = { distressAbort(newestEquivalentDistress) }
                distressDialog.assignAction = { distressAssign(newestEquivalentDistress) }
                distressDialog.show()
            } else if (newestEquivalentDistress != null) {
                dialog.distress = newestEquivalentDistress
                dialog.setOperator(dialog.distress.isNotResolved)
                dialog.negativeAction = { distressAbort(newestEquivalentDistress) }
                dialog.positiveAction = { distressAssign(newestEquivalentDistress) }
            }
        }

        // Unresolved distresses are drawn on every visible surface; there is no options flag for
        // this layer.
        visibleSurfaceIdToArtists.values.forEach {
            it.removeItemsForIdsMatching("distress")
            it.add(distressManager.distresses.filter { d -> d.isNotResolved }, true)
        }
    }

    private fun distressAbort(distress: Distress) {
        val id = distress.id ?: return
        // Asks for confirmation, then hides the dialog layer and sends the abort.
        confirmSureThen {
            dialogArtist.hide()
            distressManager.abortDistress(id).subscribeOnceUI(DistressAbortResultHandler(this))
        }
    }

    private fun distressAssign(distress: Distress) {
        val id = distress.id ?: return
        // Candidates offer emergency response, are available for emergencies and are not already
        // part of this distress. They are ordered by distance to the distressee.
        val users = userManager.users.filter {
            it.hasEmergencyResponse() && it.isAvailableEmergency && !distress.involvesUser(it)
        }
        val point = distress.distressee?.point

        chooseUser(getString(R.string.title_select_responder), users, point) { user ->
            dialogArtist.hide()
            distressManager.assignDistress(id, user).subscribeOnceUI(DistressAssignResultHandler(user, this))
        }
    }

    /**
     * With a point, users are sorted by distance. sortedBy puts null keys first, so users without
     * a known distance lead the list. Search matches display names case-insensitively. The
     * subtitle shows the role, plus the distance when both points are known. Only the first chosen
     * user is passed to block.
     */
    private fun chooseUser(
        theTitle: String,
        theUsers: List<User>,
        point: Point? = null,
        block: (User) -> Unit
    ) {
        val users = if (point != null) {
            theUsers.sortedBy { point.distanceToOrNull(it.point) }
        } else {
            theUsers
        }
        val picker = PickItemActivity.WithChoices(users)
        picker.title = theTitle
        picker.matchesText = { user, text -> user.general?.displayName?.contains(text, ignoreCase = true) == true }
        picker.adapter = { user -> user.general?.displayName ?: "" }
        picker.subTextAdapter = { user ->
            val string = getString(user.roleStringResource())
            point?.distanceToOrNull(user.point)?.let(::getDistanceString)?.let {
                getString(R.string.time_distance_away_label, string, it)
            } ?: string
        }
        picker.imageAdapter = { user -> user.general?.photoUrl }
        picker.onSuccess = { block(picker.chosen.first()) }
        picker.startFrom(this)
    }


    /**
     * The block runs only if the confirmation activity accepts.
     */
    private fun confirmSureThen(block: () -> Unit) {
        DialogActivity.forConfirmingAction(block).startFrom(this)
    }

    /**
     * One left-menu action: a drawable resource id and the action run on tap.
     */
    data class Button(
        val icon: Int,
        val onClick: () -> Unit
    )
}
