/*
 * Shows the active trip on a map with a trip dialog that cannot be dismissed, and follows the trip
 * until it ends. Setup waits until the map fragment reports its artists are ready; then the dialog
 * is shown and active-trip updates are fed through setTrip. setTrip closes the screen for a trip
 * that has not started, and for a resolved trip it clears the active trip and opens a completion
 * dialog; otherwise it updates the dialog and the map. The left map button opens an incident
 * report for the trip, and the companion isOpen flag records whether this screen is showing.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.dialogs.DialogArtist
import com.pelvovik.core.android.dialogs.DialogTripResponder
import com.pelvovik.core.android.maps.MapArtist
import com.pelvovik.core.android.maps.MapButtonFragment
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.entity.Trip
import com.pelvovik.core.android.service.EventManager
import com.pelvovik.core.android.service.TripManager
import com.pelvovik.core.android.util.bearingTo
import com.pelvovik.core.android.util.calculateDistanceInMeters
import java.util.Date

class TripActiveActivity : SRBaseActivity() {
    private val tripManager = TripManager.getInstance()
    private lateinit var mapArtist: MapArtist

    private lateinit var dialogArtist: DialogArtist
    private lateinit var dialogTripResponder: DialogTripResponder
    private var trip: Trip? = null
    private lateinit var mapButtonFragment: MapButtonFragment
    private var movedMap = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transport_task)
        mapButtonFragment = supportFragmentManager.findFragmentById(R.id.mapButtonFragment) as MapButtonFragment
        // mapArtist, dialogArtist and dialogTripResponder are lateinit and assigned only in this
        // callback, so setTrip must not run before it fires.
        mapButtonFragment.onArtistsCreated = { onArtistsCreated() }
        mapButtonFragment.onLocationChanged = { }

        val leftButton = mapButtonFragment.leftButton
        leftButton.setImageResource(R.drawable.icon_incident_report)
        leftButton.setOnClickListener { leftButtonClicked() }
        DebugActivity.bindIfEnabledTo(this, leftButton)
    }

    private fun leftButtonClicked() {
        // trip may still be null here, in which case the description is formatted with a null trip
        // id.
        val descriptions = Event.General.Descriptions(
            publicDescription = getString(R.string.trip_incident_default_description, trip?.tripId)
        )

        val event = Event(
            general = Event.General(
                category = getString(R.string.trip_incident_default_category),
                type = getString(R.string.trip_incident_default_type),
                eventStartTime = Date(),
                descriptions = descriptions
            ),
            details = Event.Details()
        )

        // The prefilled event is set as EventManager's active event before the incident report
        // activity is launched.
        EventManager.getInstance().activeEvent = event

        BaseApplication.instance.launchIncidentReportActivity(this)
    }

    private fun onArtistsCreated() {
        mapArtist = mapButtonFragment.mapArtist
        dialogArtist = mapButtonFragment.dialogArtist
        dialogTripResponder = DialogTripResponder(dialogArtist).apply {
            setCloseable(false)
            show()
        }

        // Only the first active trip is used; the subscription is tied to this activity through
        // untilDestroy.
        tripManager.activeTripUpdated.subscribeUI { activeTrips ->
            activeTrips.firstOrNull()?.let { setTrip(it) }
        }.untilDestroy()

        // Applies the current active trip right away rather than waiting for the next update.
        tripManager.getActiveTrip()?.let { setTrip(it) }
    }

    private fun setTrip(trip: Trip) {
        if (trip.isNotStarted()) {
            finish()
            return
        }

        this.trip = trip
        if (trip.isResolved()) {
            tripManager.setActiveTrip(null)
            // Any resolved status other than RESOLVED shows the unsuccessful version of the
            // completion dialog.
            val resolvedSuccessfully = trip.currentStatus == Trip.Status.RESOLVED
            dialogTripResponder.showProgress(false)
            ImageDialogActivity.forCompletedTrip(resolvedSuccessfully).apply {
                // Closing the completion dialog finishes both the dialog and this activity.
                closeAction = {
                    finish()
                    this@TripActiveActivity.finish()
                }
            }.startFrom(this)
            return
        }
        dialogTripResponder.setTrip(trip)
        mapArtist.add(trip)

        // Orient the map along the last route segment once it is longer than 10 meters
        val points = trip.actualRoute?.route?.takeLast(2)?.mapNotNull { it.point?.toLatLng() } ?: listOf()
        if (points.size >= 2) {
            // Needs two route points more than 10 m apart; the last point is copied with the
            // computed bearing, leaving the route itself unchanged.
            if (calculateDistanceInMeters(points[0], points[1]) > 10) {
                val bearing = points[0].bearingTo(points[1])
                trip.actualRoute?.route?.lastOrNull()?.point?.copy(bearing = bearing)?.let { point ->
                    mapArtist.lookFrom(point)
                }
            }
        }

        // The map is centred on the trip only for the first trip applied; later updates leave the
        // camera where it is.
        if (movedMap.not()) {
            mapArtist.moveTo(trip)
        }
        movedMap = true
    }

    /**
     * Back is disabled; the screen closes only when the trip is not started or after the
     * completion dialog is closed.
     */
    override fun onBackPressed() {
        // no-op
    }

    override fun onStart() {
        super.onStart()
        isOpen = true
    }

    override fun onStop() {
        super.onStop()
        // The flag is cleared only when finishing, so an activity opened on top, such as the
        // incident report, leaves isOpen true.
        if (isFinishing) {
            isOpen = false
        }
    }

    companion object {
        /**
         * Shared by all instances of this activity and set from onStart and onStop.
         */
        var isOpen = false
    }
}
