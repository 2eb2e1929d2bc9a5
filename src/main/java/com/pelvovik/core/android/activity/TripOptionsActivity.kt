/*
 * Shows a trip options screen where the user picks preferred languages and expertise from fixed
 * lists and writes a note to the driver, then hands the trip back when the back button is pressed.
 * onCreate reads the Builder the launcher passed in and stores its trip. It wires each row to a
 * PickItemActivity or EditItemActivity whose callbacks pass the result to the set methods, which
 * write it to the verbose log. saveAndFinish closes the screen and gives the stored trip to the
 * builder's onFinish.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.util.Log
import android.widget.ImageButton
import android.widget.LinearLayout
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Trip

class TripOptionsActivity : BuiltActivity() {
    private lateinit var builder: Builder
    private lateinit var trip: Trip

    class Builder(val trip: Trip): BuilderFor<TripOptionsActivity>(TripOptionsActivity::class.java) {
        /**
         * Defaults to a no-op, so a launcher that ignores the result need not set it.
         */
        var onFinish: (Trip) -> Unit = {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_trip_options)

        findViewById<ImageButton>(R.id.backButtonView).setOnClickListener { saveAndFinish() }

        // The screen must be started through Builder, or this cast throws ClassCastException.
        builder = superBuilder as Builder

        setTransport(builder.trip)

        val languageIds = listOf(
            R.string.trip_options_language_choices_arabic,
            R.string.trip_options_language_choices_dutch,
            R.string.trip_options_language_choices_english,
            R.string.trip_options_language_choices_german,
            R.string.trip_options_language_choices_mandarin
        )
        // Resource IDs are turned into strings on each click, so the list follows the current
        // locale.
        findViewById<LinearLayout>(R.id.languagesButton).setOnClickListener {
            val languages = languageIds.map { getString(it) }
            PickItemActivity.WithChoices(languages).apply {
                title = getString(R.string.preffered_language_title)
                onSuccess = {
                    setLanguages(chosen)
                }
                max = 0
            }.startFrom(this@TripOptionsActivity)
        }

        // Unlike the language list, these labels are read once, when the screen is created.
        val militaryExpertise = getString(R.string.trip_options_expertise_choices_military)
        val policeExpertise = getString(R.string.trip_options_expertise_choices_police)
        val executiveProtectionExpertise = getString(R.string.trip_options_expertise_choices_executive_protection)
        val martialArtsExpertise = getString(R.string.trip_options_expertise_choices_martial_arts)
        val defensiveDrivingExpertise = getString(R.string.trip_options_expertise_choices_defensive_driving)
        val offensiveDrivingExpertise = getString(R.string.trip_options_expertise_choices_offensive_driving)
        findViewById<LinearLayout>(R.id.expertiseButton).setOnClickListener {
            val expertises = listOf(
                militaryExpertise,
                policeExpertise,
                executiveProtectionExpertise,
                martialArtsExpertise,
                defensiveDrivingExpertise,
                offensiveDrivingExpertise
            )
            PickItemActivity.WithChoices(expertises).apply {
                title = getString(R.string.preffered_expertise_title)
                onSuccess = {
                    setExpertise(chosen)
                }
                max = 0
            }.startFrom(this@TripOptionsActivity)
        }

        findViewById<LinearLayout>(R.id.notesButton).setOnClickListener {
            // The editor always opens empty rather than showing an earlier note, and it allows at
            // most 250 characters.
            EditItemActivity.forLongString(R.string.note_to_driver_title, "", max = 250, hintResId = R.string.notes_hint_label).apply {
                onSave = { setNotes(it) }
            }.startFrom(this)
        }
    }

    private fun setTransport(trip: Trip) {
        this.trip = trip
    }

    fun setLanguages(languages: List<Any>) {
        Log.v("TripOptions", languages.toString())
    }

    fun setExpertise(expertises: List<Any>) {
        Log.v("TripOptions", expertises.toString())
    }

    fun setNotes(notes: String) {
        Log.v("TripOptions", notes)
    }

    /**
     * finish() does not stop this method, so onFinish still runs afterwards with the trip stored
     * in onCreate.
     */
    private fun saveAndFinish() {
        finish()
        builder.onFinish(trip)
    }
}
