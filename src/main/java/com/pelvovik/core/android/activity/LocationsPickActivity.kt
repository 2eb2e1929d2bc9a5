/*
 * Lets the user pick or draw locations, switching between a list fragment and a map-drawing
 * fragment that share one set of locations. Both fragments get the builder's locations and mode at
 * creation, and the drawing fragment also gets the path flag. Each toggle copies the locations
 * from the fragment being hidden into the one being shown, so edits survive the switch.
 * saveLocations closes the screen and hands the result to the builder's saveAction.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.fragment.LocationDrawFragment
import com.pelvovik.core.android.fragment.LocationListFragment
import com.pelvovik.core.android.helper.LocationsInflater
import com.pelvovik.core.android.model.entity.Location
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.visibleOrNot

class LocationsPickActivity : BuiltActivity() {

    /**
     * pickTransportTask uses these defaults as they are. pickEventWithIcons changes the title and
     * mode and turns off pathOnly.
     */
    class Builder : BuilderFor<LocationsPickActivity>(LocationsPickActivity::class.java) {
        var listVisible = false
        var mode = LocationsInflater.Mode.TRANSPORT
        var title = R.string.book_a_trip_label
        // Initial locations for both the list and the draw fragment
        var locations: List<Location> = emptyList()
        var pathOnly = true;
        // Called with the locations when they are saved
        var saveAction: (List<Location>) -> Unit = {}
    }

    companion object {

        fun pickTransportTask() = Builder()

        fun pickEventWithIcons(mode: LocationsInflater.Mode): Builder {
            val builder = Builder()
            builder.title = R.string.add_location_action
            builder.mode = mode
            builder.pathOnly = false
            builder.listVisible = false
            return builder
        }
    }

    private lateinit var builder: Builder
    private lateinit var locationListFragment : LocationListFragment
    private lateinit var locationDrawFragment : LocationDrawFragment
    private var listVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_locations_pick)

        this.findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            finish()
        }

        builder = superBuilder as Builder

        // A first location with an ellipse or polygon starts on the map
        val starListVisible = builder.listVisible && (builder.locations.firstOrNull()?.let {
            it.ellipse == null && it.polygon == null
        } ?: true)

        with(builder.locations) {
            locationListFragment = supportFragmentManager.findFragmentById(R.id.pickFragment) as LocationListFragment
            locationDrawFragment = supportFragmentManager.findFragmentById(R.id.drawFragment) as LocationDrawFragment
            // This runs before the fragments receive builder.locations, so its copy moves only
            // their prior contents. The assignments below then overwrite both fragments.
            setListVisible(starListVisible)

            locationListFragment.apply {
                mode = builder.mode
                locations = this@with
            }

            locationDrawFragment.apply {
                setMode(builder.mode)
                setLocations(this@with)
                setPathOnly(builder.pathOnly)
            }
        }

        this.findViewById<TextView>(R.id.titleTextView).setText(getString(builder.title))
        this.findViewById<ImageButton>(R.id.toggleButton).setOnClickListener {
            setListVisible(!listVisible)
        }
    }

    fun saveLocations(locations: List<Location>) {
        finish()
        // finish runs first, but saveAction still executes within this call, and the builder field
        // remains readable.
        builder.saveAction(locations)
    }

    private fun setListVisible(list: Boolean) {
        listVisible = list
        findViewById<ImageButton>(R.id.toggleButton).setImageResource(if (listVisible) R.drawable.icon_map else R.drawable.icon_listing)

        if (listVisible) {
            // Showing the list pulls the drawing fragment's current locations, and showing the map
            // pulls the list's, so whichever side was edited last wins.
            locationListFragment.locations = locationDrawFragment.getLocations()
        }
        else {
            locationDrawFragment.setLocations(locationListFragment.locations)
        }
        // The view is null before the fragment's view exists, and in that case visibility is left
        // unchanged.
        locationListFragment.view?.let {
            it.visibleOrNot(listVisible)
        }
        locationDrawFragment.view?.let {
            it.visibleOrNot(!listVisible)
        }
    }

    fun showToggleButton(visible: Boolean) {
        findViewById<ImageButton>(R.id.toggleButton).let {
            it.visibleOrGone(visible)
        }
    }


}
