/*
 * Fills a customer-facing trip dialog from a Trip and lets the user decline or accept it. setTrip
 * stores the trip and writes the title, status label, arrival text, responder details and
 * locations list. Both buttons and the expand/collapse action read that stored trip, so setTrip
 * must run before any of them fire. Expand/collapse calls setTrip again with the same trip to
 * redraw. Tapping a responder photo opens a DialogUser, and closing that dialog shows this one
 * again through dialogArtist.
 */
package com.pelvovik.core.android.dialogs

import android.widget.Button
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.LocationsInflater
import com.pelvovik.core.android.helper.Rater
import com.pelvovik.core.android.model.entity.Trip
import com.pelvovik.core.android.util.childImageViewsWithTag
import com.pelvovik.core.android.util.childTextViewsWithTag
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.getDistanceString
import com.pelvovik.core.android.util.getTimeStringFromMinutes
import com.pelvovik.core.android.util.setText
import com.pelvovik.core.android.util.visibleOrGone

class DialogTripCustomer(dialogArtist: DialogArtist) : DialogBase(dialogArtist, R.layout.dialog_trip_customer) {

    /** Invoked with the trip when the decline button is tapped. */
    var negativeAction: ((Trip) -> Unit) = {}
    /** Invoked with the trip when the accept button is tapped. */
    var positiveAction: ((Trip) -> Unit) = {}

    /**
     * Read by both button listeners and by the expand/collapse action, so a tap before the first
     * setTrip throws UninitializedPropertyAccessException.
     */
    private lateinit var trip: Trip
    /**
     * Collected once at construction, and this same list is bound and given listeners on every
     * setTrip call.
     */
    private val responderPhotos = view.childImageViewsWithTag("responderPhoto")

    init {
        // Buttons
        view.findViewById<Button>(R.id.declineButton).setOnClickListener {
            negativeAction.invoke(trip)
        }
        view.findViewById<Button>(R.id.acceptButton).setOnClickListener {
            positiveAction.invoke(trip)
        }

        // Responder photo image views
        for (iv in responderPhotos) {
            // Tags are cleared only after the list above was built, so the list still holds these
            // views.
            iv.tag = null
        }

        // Redraw content when expanding or collapsing
        expandCollapseAction = { setTrip(trip) }
    }

    /**
     * Can be called many times on one dialog, from outside and from expand/collapse, so each
     * group's visibility and each text is set again on every call.
     */
    fun setTrip(trip: Trip) {
        this.trip = trip

        val driver = trip.driver
        val responder = driver?.user
        val responderUser = responder != null
        // One flag drives both the "beforeStart" group and the "whenButtons" group, so the buttons
        // hide once the trip is no longer cancellable.
        val preStartStatus = trip.isCancellable()
        val dist = driver?.estimatedDistanceToArrival
        val time = driver?.estimatedTimeToArrival

        // Header
        val serviceString = trip.tripType?.serviceTypeStringResource()?.let { getString(it) }
        view.findViewById<TextView>(R.id.titleTextView).setText(context.getString(R.string.trip_details_label, serviceString))
        // statusLabelFor returns null for statuses it doesn't map, and that null is passed to
        // setText as is.
        view.findViewById<TextView>(R.id.stateTextView).setText(statusLabelFor(trip.currentStatus))

        // Driver details
        val timeValue = time?.toString() ?: context.getString(R.string.driver_arrival_vague)
        val vis = preStartStatus

        // The text set just below stays in place even when this group is hidden.
        view.childrenWithTag("beforeStart").visibleOrGone(vis)

        view.findViewById<TextView>(R.id.infoTextView).setText(context.getString(R.string.driver_will_arrive, timeValue))
        view.childrenWithTag("whenResponder").visibleOrGone(responderUser)
        responder?.apply {
            val realName = general?.displayName
            view.childTextViewsWithTag("responderName").setText(realName)

            // Shows five stars when details or its rating is null.
            Rater.setStars(context, view, R.id.ratingBar, details?.rating ?: 5)

            // Photo image views open the responder's profile
            glideBind(responderPhotos, general?.photoUrl)
            // Listeners are set again on each call, and each one captures the current responder,
            // so a tap opens that user.
            for (iv in responderPhotos) {
                iv.setOnClickListener {
                    DialogUser(dialogArtist).apply {
                        setUser(responder)
                        // Closing the user dialog shows this dialog again through dialogArtist.
                        closeAction = { reshowTripDialog() }
                        show()
                    }
                }
            }

            // Distance / time and vehicle plate
            val deeEssString = formattedDistTime(dist, time)
            // A missing vehicle or assetId gives an empty second value in the dot-separated label.
            val carString = vehicle?.assetId ?: ""
            val timeAndCar = context.getString(R.string.dot_separated_values_label, deeEssString, carString)
            view.childTextViewsWithTag("responderEta").setText(timeAndCar)
        }

        // Locations
        LocationsInflater(view.findViewById(R.id.locationsLayout), dialogArtist.inflater).apply {
            // Passes the dialog's collapsed state, so the redraw after expand/collapse lays out
            // the list to match.
            setCollapsed(this@DialogTripCustomer.collapsed)
            showEtas = true
            useIconsFor(LocationsInflater.Mode.TRANSPORT)
            // A new LocationsInflater is built on every setTrip call, with no instance kept
            // between calls.
            inflate(trip)
        }

        // Button vis
        view.childrenWithTag("whenButtons").visibleOrGone(preStartStatus)
    }

    internal fun reshowTripDialog() {
        dialogArtist.show(this)
    }


    /**
     * Each missing part shows as "-". For example, dist null and time 12 gives "- / " plus
     * getTimeStringFromMinutes(12).
     */
    private fun formattedDistTime(dist: Int?, time: Int?): String {
        val distString = if (dist == null) "-" else getDistanceString(dist.toDouble())
        val timeString = if (time != null) getTimeStringFromMinutes(time.toLong()) else "-"
        return "$distString / $timeString"
    }


    /**
     * SAFE_ON_SITE and VISUAL_CONTACT share one label. Any other status, or null, returns null.
     */
    private fun statusLabelFor(status: Trip.Status?): String? {
        return when (status) {
            Trip.Status.IN_PROGRESS_EN_ROUTE                        -> getString(R.string.status_driver_on_way_enum)
            Trip.Status.IN_PROGRESS_ON_SITE                         -> getString(R.string.status_driver_on_site_enum)
            Trip.Status.IN_PROGRESS_SAFE_ON_SITE                    -> getString(R.string.go_to_pick_up_label)
            Trip.Status.IN_PROGRESS_VISUAL_CONTACT                  -> getString(R.string.go_to_pick_up_label)
            Trip.Status.IN_PROGRESS_TRIP_EN_ROUTE                   -> getString(R.string.status_en_route_enum)
            Trip.Status.IN_PROGRESS_TRIP_DESTINATION_ON_SITE        -> getString(R.string.at_destination_label)
            Trip.Status.IN_PROGRESS_TRIP_DESTINATION_SAFE_ON_SITE   -> getString(R.string.trip_status_destination_safe_on_site)
            Trip.Status.IN_PROGRESS_TRIP_PASSENGER_DROPPED_OFF      -> getString(R.string.status_dropped_off_enum)
            Trip.Status.RESOLVED                                    -> getString(R.string.status_resolved_enum)
            else                                                    -> null
        }
    }

}
