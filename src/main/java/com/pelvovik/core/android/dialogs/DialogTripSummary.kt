/*
 * Shows a trip in a dialog and lets the user change its pickup time, type and driver note before
 * accepting it. Every change goes through setTrip, which stores a new copy of the trip and redraws
 * all rows. The pickers never edit the trip directly; their callbacks pass a copy back to setTrip.
 * Call setTrip before setTypes, the pickers, expand or accept, because they all read the lateinit
 * trip; the type picker also reads types.
 */
package com.pelvovik.core.android.dialogs

import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.EditItemActivity
import com.pelvovik.core.android.activity.PickDateTimeActivity
import com.pelvovik.core.android.activity.TripTypeActivity
import com.pelvovik.core.android.activity.WebViewActivity
import com.pelvovik.core.android.helper.LocationsInflater
import com.pelvovik.core.android.model.entity.Trip
import com.pelvovik.core.android.util.visibleOrGone

class DialogTripSummary(dialogArtist: DialogArtist) :
    DialogBase(dialogArtist, R.layout.dialog_trip_summary) {

    private lateinit var trip: Trip
    private lateinit var types: List<Trip.Type>

    // Called with the current trip when the accept button is pressed.
    var positiveAction: (Trip) -> Unit = {}

    init {
        // Expanding or collapsing redraws everything from the stored trip.
        expandCollapseAction = { setTrip(trip) }

        view.findViewById<LinearLayout>(R.id.timeLayout).setOnClickListener {
            launchTimePicker()
        }

        view.findViewById<LinearLayout>(R.id.typeLayout).setOnClickListener {
            launchTypePicker()
        }

        view.findViewById<LinearLayout>(R.id.optsLayout).setOnClickListener {
            launchOptsPicker()
        }

        view.findViewById<TextView>(R.id.lastTextView).setText(getString(R.string.label_trip_summary_options_label))

        view.findViewById<Button>(R.id.acceptButton).setOnClickListener {
            positiveAction(trip)
        }

        view.findViewById<TextView>(R.id.cancellationPolicyTextView).setOnClickListener {
            WebViewActivity.withCancellationPolicy(dialogArtist.activity)
        }
    }

    fun setTrip(trip: Trip) {
        this.trip = trip
        val time = trip.scheduledPickUpTime
        val opts = trip.tripOptions
        val note = opts?.noteToDriver
        // A null scheduled time means pickup now, so the now label is shown instead.
        view.findViewById<TextView>(R.id.timeTextView).setText(
            time?.toString() ?: getString(R.string.now_label)
        )
        view.findViewById<TextView>(R.id.typeTextView).setText(
            trip.tripType?.let {
                getString(it.serviceTypeStringResource())
            }
        )
        // Shows yes only when a note exists; options with a null note count as none.
        view.findViewById<TextView>(R.id.optsTextView).setText(
            getString(if (note != null) R.string.yes_action else R.string.label_trip_summary_options_sub_label_none)
        )

        view.findViewById<TextView>(R.id.currencyTextView).text = ""
        val priceTextViewSearch = view.findViewById<TextView>(R.id.priceTextView)
        val tripTypeSelected = trip.tripType?.estimatedPrice
        priceTextViewSearch.setText(tripTypeSelected)

        // A new inflater is built on each redraw and always starts expanded, with ETAs and
        // transport icons.
        val layoutInflater = LocationsInflater(
            view.findViewById<LinearLayout>(R.id.locationsLayout),
            dialogArtist.inflater
        ).apply {
            setCollapsed(false)
            showEtas = true
            useIconsFor(LocationsInflater.Mode.TRANSPORT)
        }

        layoutInflater.inflate(trip)

        // The expand button is useful only when the trip has several stops, so it is hidden
        // otherwise.
        view.findViewById<ImageView>(R.id.expandCollapseButton)
            .visibleOrGone(trip.isMultipleStops())
    }

    fun setTypes(types: List<Trip.Type>) {
        this.types = types

        // Fills in only a missing type, using the first one offered; an empty list gives null, so
        // the trip stays without a type.
        if (trip.tripType == null) {
            setTrip(trip.copy(tripType = types.firstOrNull()))
        }
    }


    private fun launchTimePicker() {
        PickDateTimeActivity.Builder().apply {
            date = trip.scheduledPickUpTime
            // The picked value replaces only the pickup time and keeps the other fields.
            onSuccess = { setTrip(trip.copy(scheduledPickUpTime = it)) }
        }.startFrom(dialogArtist.activity)
    }

    /**
     * Does nothing when no type is set, so the type row only works after setTypes has supplied a default
     * or the trip already has one.
     */
    private fun launchTypePicker() {
        val type = trip.tripType
            ?: return

        TripTypeActivity.Builder().apply {
            // The qualified this is needed because the builder has its own types property.
            this.types = this@DialogTripSummary.types
            this.type = type
            onSelect = { setTrip(trip.copy(tripType = it)) }
        }.startFrom(dialogArtist.activity)
    }

    private fun launchOptsPicker() {
        val opts = trip.tripOptions
        val initialText = opts?.noteToDriver ?: ""

        EditItemActivity.forLongString(
            R.string.note_to_driver_title, initialText, 250, R.string.notes_hint_label
        ).apply {
            // Copies any existing options with the new note, so other option fields are kept; if
            // there are no options yet, it creates new ones from the note.
            onSave = { setTrip(trip.copy(tripOptions = trip.tripOptions?.copy(it) ?: Trip.Options(it))) }
        }.startFrom(dialogArtist.activity)
    }
}
