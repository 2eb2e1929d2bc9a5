/*
 * Shows a trip's driver, collects a star rating and optional text, and posts them as trip
 * feedback. `setTransport` must run before the submit button is used, because `submit` reads the
 * lateinit `trip`. Text is edited in `EditItemActivity` and comes back through its `onSave`
 * callback into `setFeedback`. On submit the dialog posts the rating and text, shows a snackbar
 * with the result, and closes without waiting for the response.
 */
package com.pelvovik.core.android.dialogs

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.EditItemActivity
import com.pelvovik.core.android.activity.SRBaseActivity
import com.pelvovik.core.android.model.entity.Trip
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.util.onMainThread
import com.pelvovik.core.android.util.typeclasses.subscribeOnce
import com.pelvovik.core.android.view.SRRatingBar

class DialogTripFeedback(dialogArtist: DialogArtist) : DialogBase(dialogArtist, R.layout.dialog_trip_feedback) {
    private lateinit var trip: Trip
    /**
     * Stays empty when the user never saves any text, so an empty string is posted with the
     * rating.
     */
    private var feedback: String = ""
    /**
     * By default the skip button only closes the dialog and the submit button posts the feedback.
     */
    private var negativeAction: (DialogTripFeedback) -> Unit = { close() }
    private var positiveAction: (DialogTripFeedback) -> Unit = { submit() }

    init {
        findButton(R.id.skipButton).setOnClickListener { negativeAction(this) }
        view.findViewById<Button>(R.id.submitButton)
                .setOnClickListener { positiveAction(this) }
        view.findViewById<SRRatingBar>(R.id.ratingBar).setIconDrawableResId(R.drawable.icon_star)
        // The rating starts at 0, and the `setOnChange` handler below enables the submit button
        // once the rating changes.
        view.findViewById<SRRatingBar>(R.id.ratingBar).rating = 0
        view.findViewById<SRRatingBar>(R.id.ratingBar).updateBar()
        view.findViewById<SRRatingBar>(R.id.ratingBar).setOnChange {
            view.findViewById<Button>(R.id.submitButton).isEnabled = true
        }
        view.findViewById<LinearLayout>(R.id.feedbackLayout).setOnClickListener {
            // An empty string is passed here rather than the stored `feedback`.
            EditItemActivity.forLongString(
                    R.string.feedback_title,
                    "",
                    1000,
                    R.string.label_trip_feedback_hint).apply {
                // Saved text is kept for `submit` and mirrored into the dialog's text view.
                onSave = { str -> setFeedback(str) }
                startFrom(dialogArtist.activity)
            }
        }
    }

    private fun setFeedback(feedback: String) {
        this.feedback = feedback
        view.findViewById<TextView>(R.id.feedbackTextView).text = feedback
    }

    fun setTransport(trip: Trip) {
        // The trip is stored before the driver check, so it stays assigned even if the check below
        // throws.
        this@DialogTripFeedback.trip = trip
        val user = trip.driver?.user ?: throw Exception("Asked to rate trip with no driver.")
        view.findViewById<TextView>(R.id.responderNameTextView).text = user.general?.displayName
        view.findViewById<TextView>(R.id.securityCompanyTextView).text = user.general?.securityCompanyName
        glideBind(findImageView(R.id.responderImageView), user.general?.photoUrl)
    }

    private fun submit() {
        // If `setTransport` was never called, reading the lateinit `trip` throws. A trip without
        // an ID also throws here, before anything is posted.
        val tripId = trip.id ?: throw Exception("Trying to post feedback without a trip ID.")
        val feedback = Trip.Feedback(view.findViewById<SRRatingBar>(R.id.ratingBar).rating,
                this.feedback)
        // If the host activity is not an `SRBaseActivity`, this returns without posting and
        // without closing the dialog.
        val activity = dialogArtist.activity as? SRBaseActivity ?: return
        val apiCall = NetworkServices.getInstance().transportAPI.postFeedback(tripId, feedback)
        // The callbacks run on the main thread and show the snackbar on the activity, because
        // `close()` below runs at once, before the response arrives.
        apiCall.onMainThread().subscribeOnce {
            it.onSuccess { activity.showSnackBar(getString(R.string.label_trip_feedback_submit_success_label)) }
            it.onError { activity.showSnackBar(getString(R.string.label_trip_feedback_submit_error_label)) }
        }
        close()
    }
}
