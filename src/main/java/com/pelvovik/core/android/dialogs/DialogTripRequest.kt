/*
 * Presents an incoming trip request and fills every view from the trip whenever `trip` is
 * assigned. That covers the passenger's name, ETA, photo, company, rating, route locations, notes,
 * verification icons and preferred languages. The expand/collapse action reassigns the current
 * trip to itself, so the setter re-renders using the new `collapsed` state. The two buttons call
 * the caller-supplied `negativeAction` and `positiveAction`. The second button is revealed for
 * logged-in drivers or when `setOperator(true)` is called.
 */
package com.pelvovik.core.android.dialogs

import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.LocationsInflater
import com.pelvovik.core.android.helper.Rater
import com.pelvovik.core.android.helper.StaticData
import com.pelvovik.core.android.model.entity.Trip
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.core.android.util.childImageViewsWithTag
import com.pelvovik.core.android.util.childTextViewsWithTag
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.getDistanceString
import com.pelvovik.core.android.util.getTimeStringFromMinutes
import com.pelvovik.core.android.util.setText
import com.pelvovik.core.android.util.visibleOrGone

class DialogTripRequest(dialogArtist: DialogArtist) : DialogBase(dialogArtist, R.layout.dialog_trip_request) {
    /**
     * The photo views are looked up by tag once, before `init` clears those tags.
     */
    private val imageViews = view.childImageViewsWithTag("passengerPhoto")
    /**
     * The initial `Trip()` does not go through the custom setter, so constructing the dialog
     * renders nothing and throws nothing.
     */
    var trip = Trip()
        set(trip) {
            // The field is stored first, so if a missing passenger, user, details or login throws
            // further down, `trip` already holds the new value and some views are already updated.
            field = trip

            val passenger = trip.passenger ?: throw Exception("No passenger.")
            val user = passenger.user ?: throw Exception("No passenger.")
            val dist = passenger.estimatedDistanceToArrival
            val time = passenger.estimatedTimeToArrival

            view.childTextViewsWithTag("passengerName").setText(user.general?.displayName)
            // A null distance or time becomes "-". For example, with no distance and 12 minutes,
            // the text is "- / " followed by `getTimeStringFromMinutes(12)`.
            view.childTextViewsWithTag("passengerEta").setText(formattedDistTime(dist, time))
            view.findViewById<TextView>(R.id.securityCompanyTextView).text = user.displayCompany()
            glideBind(imageViews, user.general?.photoUrl)
            Rater.setStars(context, view, R.id.ratingBar, user.rating)

            // A new inflater is built on each assignment, taking the current `collapsed` state
            // from the base dialog.
            val locationsInflater = LocationsInflater(
                    view.findViewById<LinearLayout>(R.id.locationsLayout), dialogArtist.inflater)
            locationsInflater.setCollapsed(collapsed)
            locationsInflater.showEtas = true
            locationsInflater.useIconsFor(LocationsInflater.Mode.TRANSPORT)
            locationsInflater.inflate(trip)

            // Show notes only when not collapsed.
            val notes = trip.tripOptions?.noteToDriver
            view.findViewById<TextView>(R.id.notesTextView).setText(notes)
            // The notes text is always set, but its section is shown only when the notes are
            // non-blank and the dialog is expanded.
            view.childrenWithTag("whenNotes").visibleOrGone(
                    notes?.isNotBlank() == true && !collapsed)

            val details = user.details ?: throw Exception("No passenger details.")
            val verifications = details.verifications
            // Codes with no known language name are dropped, and the list is null when the
            // passenger has no preferred languages.
            val prefLangs = details.preferredLanguages?.mapNotNull {
                StaticData.instance.getLanguageNameFromCode(it)
            }

            // Verification icons.
            view.findViewById<ImageView>(R.id.verifiedEmailImageView).visibleOrGone(
                    verifications?.emailVerified ?: false)
            view.findViewById<ImageView>(R.id.verifiedPhoneImageView).visibleOrGone(
                    verifications?.phoneVerified ?: false)
            view.findViewById<ImageView>(R.id.verifiedPhotoImageView).visibleOrGone(
                    verifications?.idVerified ?: false)

            // Languages.
            view.findViewById<TextView>(R.id.preferredLanguageTextView)
                    .setText(commaJoin(prefLangs))

            // Drivers get both buttons.
            val loggedInUser = UserManager.getInstance().user
                    ?: throw Exception("Trip request dialog when not logged in.")
            // This branch only reveals the second button. Nothing here hides it again for a
            // non-driver or on a later reassignment.
            if (loggedInUser.isDriver) {
                view.findViewById<Button>(R.id.negativeButton).visibleOrGone(true)
                view.childrenWithTag("oneButtonOnly").visibleOrGone(false)
            }
        }

    var negativeAction: (DialogTripRequest) -> Unit = {}
    var positiveAction: (DialogTripRequest) -> Unit = {}

    /**
     * Passing false changes nothing, so earlier labels and visibility stay as they are.
     */
    fun setOperator(how: Boolean) {
        if (how) {
            view.findViewById<Button>(R.id.negativeButton).text = getString(R.string.abort_action)
            view.findViewById<Button>(R.id.positiveButton).text = getString(R.string.assign_action)
            view.findViewById<Button>(R.id.negativeButton).visibleOrGone(true)
            view.childrenWithTag("oneButtonOnly").visibleOrGone(false)
        }
    }

    init {
        view.findViewById<Button>(R.id.negativeButton).setOnClickListener { negativeAction(this) }
        view.findViewById<Button>(R.id.positiveButton).setOnClickListener { positiveAction(this) }
        // `imageViews` was filled before this line, so clearing the tags does not shrink that
        // list.
        imageViews.forEach { it.tag = null }
        // Reassigning the same trip re-runs the setter, which refreshes the layout for the new
        // `collapsed` value.
        expandCollapseAction = { trip = trip }
    }

    private fun formattedDistTime(dist: Int?, time: Int?) =
            (if (dist == null) "-" else getDistanceString(dist.toDouble())) +
                    " / " +
                    (if (time == null) "-" else getTimeStringFromMinutes(time.toLong()))
}
