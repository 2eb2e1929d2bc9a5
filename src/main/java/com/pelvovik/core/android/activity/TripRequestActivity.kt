/*
 * Shows an incoming trip request on a map and lets the user accept or decline it. onCreate hides
 * the left map button and waits for the map fragment's onArtistsCreated callback. That callback
 * takes the trip from the launching Builder or fetches it by ID. setTrip stores the trip and its
 * ID, which accept and decline both need. It then either closes the screen for a resolved trip or
 * plots the trip and shows a dialog wired to accept and decline, and both actions report failures
 * through handleNetworkError.
 */
package com.pelvovik.core.android.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.pelvovik.core.android.R
import com.pelvovik.core.android.dialogs.DialogTripRequest
import com.pelvovik.core.android.maps.MapButtonFragment
import com.pelvovik.core.android.model.entity.Trip
import com.pelvovik.core.android.model.network.APIError
import com.pelvovik.core.android.service.TripManager
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.pelvovik.core.android.util.visibleOrGone

class TripRequestActivity : BuiltActivity() {
    /* Fields. */
    private val tripManager: TripManager = TripManager.getInstance()
    private var trip: Trip? = null
    private lateinit var tripId: String
    private lateinit var mapButtonFragment: MapButtonFragment

    /* Overridden methods. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_request)

        this.mapButtonFragment = supportFragmentManager.findFragmentById(
                R.id.mapButtonFragment
        ) as MapButtonFragment
        this@TripRequestActivity.mapButtonFragment.leftButton.visibleOrGone(show = false)
        // Setup waits for this callback so the map and dialog artists exist before setTrip uses
        // them.
        this.mapButtonFragment.onArtistsCreated = {
            mapButtonFragment.setOverlayTint(R.color.transport_request_overlay)
            mapButtonFragment.showOverlay(how = true)
            setOrFetchTrip()
        }
    }

    /**
     * Back is ignored, so the screen closes only through accept, decline or the delayed finish.
     */
    override fun onBackPressed() {
        /* Do nothing. */
    }

    /* Fetching methods. */
    private fun setOrFetchTrip() {
        (superBuilder as Builder).let { b ->
            b.trip?.let { trip -> this@TripRequestActivity.setTrip(trip = trip) } ?:
            b.tripId?.let { tripId -> this@TripRequestActivity.fetchTrip(id = tripId) } ?:
                    throw Exception("Launched trip request without a trip or a trip ID.")
        }
    }

    fun fetchTrip(id: String) {
        // On error, the snackbar's retry action calls fetchTrip again with the same ID, once per
        // failure.
        tripManager.fetchTrip(id).subscribeOnceUI {
            it.onSuccess { setTrip(trip = it) }
            it.onError { showSnackBar(
                    getString(R.string.trip_request_error_retrieving_details_label),
                    getString(R.string.retry_action) to { fetchTrip(id = id) }
            ) }
        }
    }

    fun setTrip(trip: Trip) {
        this@TripRequestActivity.trip = trip
        // tripId is lateinit, so accept and decline work only after this line has run.
        this@TripRequestActivity.tripId = trip.id ?: throw Exception("Trip with no ID in trip request.")
        Log.e("Trip", trip.toString())
        if (trip.isResolved()) {
            showSnackBar(R.string.trip_request_error_already_resolved_or_assigned)
            // Finishes three seconds after the snackbar appears, leaving time to read it.
            this@TripRequestActivity.after(3000L) { finish() }
        }
        else {
            mapButtonFragment.mapArtist.run {
                add(trip)
                moveTo(trip)
            }
            DialogTripRequest(mapButtonFragment.dialogArtist).let {
                it.trip = trip
                // Not closeable, so the dialog ends only through its positive or negative action.
                it.setCloseable(how = false)
                it.negativeAction = { decline() }
                it.positiveAction = { accept() }
                it.show()
            }
        }
    }

    /* Actions. */
    private fun accept() {
        showProgress(how = true)
        tripManager.acceptTrip(tripId).subscribeOnceUI {
            it.onSuccess { trip ->
                TripManager.getInstance().setActiveTrip(trip)
                startActivity(Intent(this@TripRequestActivity,
                        TripActiveActivity::class.java))
                finish()
            }
            it.onError { throwable -> handleNetworkError(throwable = throwable) }
        }
    }

    private fun decline() {
        showProgress(how = true)
        // Declining sets the trip's status back to NEW.
        tripManager.updateTripStatus(tripId, Trip.Status.NEW)
                .subscribeOnceUI {
                    it.onSuccess { finish() }
                    it.onError { throwable ->
                        handleNetworkError(throwable = throwable) }
                }
    }

    /* Error handling. */
    fun handleNetworkError(throwable: Throwable) {
        // Any throwable that is not an APIError gets 418, which falls to the else branch, so a
        // plain network exception shows its localized message and hides progress.
        val status = (throwable as? APIError)?.status ?: 418
        // These codes are treated as the trip already being resolved or assigned; progress stays
        // shown until finish.
        if (status == 403 || status == 422) {
            showSnackBar(R.string.trip_request_error_already_resolved_or_assigned)
            this@TripRequestActivity.after(3000L) { finish() }
        }
        else {
            showSnackBar(throwable.getLocalizedMessage())
            showProgress(how = false)
        }
    }

    /* Builder. */
    class Builder : BuiltActivity.BuilderFor<TripRequestActivity>(TripRequestActivity::class.java) {
        /**
         * setOrFetchTrip prefers trip over tripId and throws if both are null.
         */
        var trip: Trip? = null
        var tripId: String? = null
    }

}
