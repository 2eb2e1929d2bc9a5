/*
 * Shows a trip's passenger, status and locations in a responder dialog and turns its buttons into
 * trip status changes. Each button is wired at construction to a replaceable action property, and
 * every action receives the currently stored trip. setTrip stores the trip and works out button
 * labels and visibility from the current status's left and right successors. The default negative
 * and positive actions show progress and ask TripManager for the next status, with a confirmation
 * dialog before RESOLVED. Expanding or collapsing the dialog runs setTrip again with the stored
 * trip.
 */
package com.pelvovik.core.android.dialogs

import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.DialogActivity
import com.pelvovik.core.android.helper.LocationsInflater
import com.pelvovik.core.android.helper.Rater
import com.pelvovik.core.android.model.entity.Trip
import com.pelvovik.core.android.model.extensions.buttonStringResource
import com.pelvovik.core.android.model.extensions.statusLabelFor
import com.pelvovik.core.android.service.TripManager
import com.pelvovik.core.android.util.childImageViewsWithTag
import com.pelvovik.core.android.util.childTextViewsWithTag
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.getDistanceString
import com.pelvovik.core.android.util.getTimeStringFromMinutes
import com.pelvovik.core.android.util.setText
import com.pelvovik.core.android.util.visibleOrGone
import kotlinx.android.synthetic.main.dialog_trip_responder.view.*

class DialogTripResponder(dialogArtist: DialogArtist)
: DialogBase(dialogArtist, R.layout.dialog_trip_responder) {
    // Collected once at construction, and init then clears their tags.
    private val imageViews = view.childImageViewsWithTag("passengerPhoto")
    var trip = Trip()
        private set

    // The listeners read these properties when clicked, so a caller can replace an action at any
    // time without rewiring the buttons.
    var negativeAction : (Trip) -> Unit = { negativeClicked() }
    var positiveAction : (Trip) -> Unit = { positiveClicked() }
    var leftAction : (Trip) -> Unit = {}
    var rightAction : (Trip) -> Unit = {}

    init {
        view.negativeButton.setOnClickListener { negativeAction(trip) }
        view.positiveButton.setOnClickListener { positiveAction(trip) }
        view.leftButton.setOnClickListener { leftAction(trip) }
        view.rightButton.setOnClickListener { rightAction(trip) }

        imageViews.forEach { it.tag = null }
        // Rebinding the stored trip lets the locations list pick up the new collapsed state.
        expandCollapseAction = { setTrip(trip) }
    }

    // Throws if the passenger, the passenger's user or the current status is null. The trip is
    // assigned first, so after such a throw the property already holds the new trip while the
    // views are only partly updated.
    fun setTrip(trip: Trip) {
        this.trip = trip
        val passenger = trip.passenger ?: throw Exception("Trip has no passenger.")
        val user = passenger.user ?: throw Exception("Trip has no passenger.")
        val distance : Int? = passenger.estimatedDistanceToArrival
        val time : Int? = passenger.estimatedTimeToArrival

        view.childTextViewsWithTag("passengerName").setText(user.general?.displayName)
        // Either value may be missing; for example, a distance with no time renders as the
        // distance string followed by " / -".
        view.childTextViewsWithTag("passengerEta").setText(formattedDistTime(distance, time))

        view.securityCompanyTextView.text = user.displayCompany()

        glideBind(imageViews, user.general?.photoUrl)
        Rater.setStars(context, view, R.id.ratingBar, user.rating)

        val status = trip.currentStatus ?: throw Exception("Trip has no status.")
        view.stateTextView.text = getString(trip.statusLabelFor())

        //TODO: flip right button placement depending whether operator
        val left = status.leftStatus()
        val right = status.rightStatus()

        view.negativeButton.text = buttonLabelFor(left)
        view.positiveButton.text = buttonLabelFor(right)

        // With no left status, the views tagged oneButtonOnly appear and the negative button is
        // hidden, while the positive button stays visible.
        view.childrenWithTag("oneButtonOnly").visibleOrGone(left == null)
        view.negativeButton.visibleOrGone(left != null)

        val rightOnly = status.rightStatusForOperator()
        view.rightButton.text = buttonLabelForOperator(rightOnly)

        view.childrenWithTag("oneButtonForOperator").visibleOrGone(rightOnly == null)
        view.leftButton.visibleOrGone(rightOnly != null)
        // Replaces the listener set in init. With no operator status the button shows the abort
        // label and calls leftAction instead of rightAction.
        view.rightButton.setOnClickListener {
            if (rightOnly == null) leftAction(trip)
            else rightAction(trip)
        }
        // A new inflater is built on each call and must be configured before inflate.
        val inflater = LocationsInflater(view.locationsLayout, dialogArtist.inflater)
        inflater.setCollapsed(collapsed)
        inflater.showEtas = true
        inflater.useIconsFor(LocationsInflater.Mode.TRANSPORT)
        inflater.inflate(trip)

        // Ends any busy state started by the button handlers.
        showProgress(false)
    }

    // Toggles operatorOnly and responderOnly views as opposites, whereas showOperatorButtons
    // changes only the operatorOnly views.
    fun setOperator(how: Boolean) {
        view.childrenWithTag("operatorOnly").visibleOrGone(how)
        view.childrenWithTag("responderOnly").visibleOrGone(!how)
    }

    fun showOperatorButtons(how : Boolean) {
        view.childrenWithTag("operatorOnly").visibleOrGone(how)
    }

    private fun formattedDistTime(distanceMeters: Int?, timeMinutes: Int?) : String {
        val distanceString = distanceMeters?.let { getDistanceString(it.toDouble()) } ?: "-"
        val timeString = timeMinutes?.let { getTimeStringFromMinutes(it.toLong()) } ?: "-"
        return "$distanceString / $timeString"
    }

    // Reads trip.currentStatus, so it depends on setTrip assigning the trip first. Specific pairs
    // override the status's own label; for example, ON_SITE going back to EN_ROUTE reads as
    // wrong-site. A null status falls back to status_unknown.
    private fun buttonLabelFor(status: Trip.Status?) : String {
        val current = trip.currentStatus
        if (current == Trip.Status.IN_PROGRESS_ON_SITE && status == Trip.Status.IN_PROGRESS_EN_ROUTE) {
            return getString(R.string.label_trip_responder_action_wrong_site)
        }
        if (current == Trip.Status.IN_PROGRESS_VISUAL_CONTACT && status == Trip.Status.IN_PROGRESS_SAFE_ON_SITE) {
            return getString(R.string.cancel_action)
        }

        if (current == Trip.Status.IN_PROGRESS_TRIP_DESTINATION_ON_SITE && status == Trip.Status.IN_PROGRESS_TRIP_EN_ROUTE){
            return  getString(R.string.label_trip_responder_action_wrong_site)
        }
        return getString( status?.buttonStringResource() ?: R.string.status_unknown)
    }

    // Statuses from NEW_ASSIGNED through visual contact are labelled reassign; any other status,
    // including null, is labelled abort.
    private fun buttonLabelForOperator(status: Trip.Status?) : String {
        when (status) {
            Trip.Status.NEW_ASSIGNED,
            Trip.Status.IN_PROGRESS_EN_ROUTE,
            Trip.Status.IN_PROGRESS_ON_SITE,
            Trip.Status.IN_PROGRESS_SAFE_ON_SITE,
            Trip.Status.IN_PROGRESS_VISUAL_CONTACT
               -> return getString(R.string.action_reassign)
            else -> return getString(R.string.abort_action)
        }
    }

    // Requests the left status directly, without any confirmation step.
    private fun negativeClicked() {
        showProgress(true)
        val current = trip.currentStatus ?: throw Exception("Trip has no status.")
        val newStatus = current.leftStatus() ?: throw Exception("No new status.")

        TripManager.getInstance().transitionToStatus(newStatus)

    }
    private fun positiveClicked() {
        val current = trip.currentStatus ?: throw Exception("Trip has no status.")
        val newStatus = current.rightStatus() ?: throw Exception("No new status.")

        // Only RESOLVED asks for confirmation. Cancel closes the dialog without a change, and
        // progress is shown only once the user confirms.
        if (newStatus == Trip.Status.RESOLVED) {
            val builder = DialogActivity.OldBuilder()
            builder.title(getString(R.string.finish_trip_action))
            builder.message(getString(R.string.are_you_sure_trip_finished_label))
            builder.negativeString = getString(R.string.cancel_action)
            builder.negativeAction = { it.close() }
            builder.positiveString = getString(R.string.action_finish)
            builder.positiveAction = {
                reallyTransitionToStatus(newStatus)
                it.close()
            }
            builder.startFrom(dialogArtist.activity)
        }
        else reallyTransitionToStatus(newStatus)
    }
    private fun reallyTransitionToStatus(newStatus: Trip.Status) {
        showProgress(true)
        TripManager.getInstance().transitionToStatus(newStatus)
    }
}
