/*
 * Shows an editable list of locations that always ends with one placeholder entry, plus tappable
 * suggested places fetched for the user's region. Setting mode fixes how many filled entries are
 * required and which placeholder labels are used. Assigning locations re-adds the trailing
 * placeholder, toggles the save button, redraws the rows and refreshes the suggestions. Row
 * actions, edit results and suggestion taps all report back by reassigning locations, and save
 * hands only entries with a point to the hosting LocationsPickActivity.
 */
package com.pelvovik.core.android.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.EditLocationActivity
import com.pelvovik.core.android.activity.LocationsPickActivity
import com.pelvovik.core.android.helper.LocationsInflater
import com.pelvovik.core.android.helper.LocationsInflater.Mode.INCIDENT
import com.pelvovik.core.android.helper.LocationsInflater.Mode.TRANSPORT
import com.pelvovik.core.android.model.entity.Location
import com.pelvovik.core.android.model.entity.Place
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.pelvovik.core.android.util.visibleOrGone
import kotlinx.android.synthetic.main.fragment_location_pick.*

class LocationListFragment : SRBaseFragment() {
    // The setter uses the lateinit locationsInflater, so mode must be set only after onViewCreated
    // or the access throws.
    var mode: LocationsInflater.Mode = TRANSPORT
        set(value) {
            field = value
            isTransport = value == TRANSPORT
            locationsInflater.useIconsFor(value)
            locationsInflater.canWait = isTransport
            // Transport needs a pick-up and a destination, while other modes need a single
            // location.
            requiredLocations = if (isTransport) 2 else 1
        }
    // Keeps a trailing empty entry so the user can always add one more location
    var locations: List<Location> = listOf()
        set(inLocations) {
            // A blank Location() is appended only when the list is empty or its last entry has a
            // point. Every entry without a point is then relabelled with the placeholder for its
            // index, so two filled transport entries become three, the third reading as the
            // add-destination label.
            val locationsWithEmpty = (if (inLocations.lastOrNull().let { it == null || it.point != null }) inLocations + Location() else inLocations)
                .mapIndexed { i, it ->
                    if (it.point == null)
                        placeholderLocationAtIndex(i)
                    else it
                }
            val filledLocations = locationsWithEmpty.mapNotNull { it.point }.size
            // Save shows only when every entry but the trailing one is filled and enough are
            // filled; transport [A, B, blank] gives 2 == 3 - 1 and 2 >= 2.
            buttonContainer.visibleOrGone(filledLocations == locationsWithEmpty.size - 1 &&
                    filledLocations >= requiredLocations)
            field = locationsWithEmpty
            // This setter touches views and locationsInflater, so it is safe to assign only once
            // the view exists.
            locationsInflater.inflate(locations)
            inflateSuggestions()
        }
    private var requiredLocations = 2
    private var isTransport = true
    private lateinit var locationsInflater: LocationsInflater
    internal var suggestions: List<Place> = listOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_location_pick, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        locationsInflater = LocationsInflater(locationsLayout, inflater).apply {
            waitAction = { waitLocation(it) }
            deleteAction = { deleteLocation(it) }
            selectAction = { editLocation(it) }
            canDelete = true
        }
        saveButton.setOnClickListener { saveClicked() }
        // Suggestions are requested once per view creation.
        getSuggestions()
    }

    fun placeholderLocationAtIndex(i: Int) =
        Location(if (isTransport) when (i) {
            0 -> getString(R.string.choose_pick_up_point_label)
            1 -> getString(R.string.choose_destination_label)
            else -> getString(R.string.add_destination)
        } else when (i) {
            0 -> getString(
                if (mode == INCIDENT)
                    R.string.choose_incident_location_title
                else
                    R.string.choose_news_location_title
            )
            else -> getString(R.string.add_location_action)
        })

    private fun waitLocation(location: Location) {
        log("Clicked wait at $location.")
    }

    private fun deleteLocation(location: Location) {
        // In transport mode, deleting the pick-up turns it back into a placeholder so index 0
        // stays the pick-up slot, while other deletions drop every equal entry.
        if (isTransport && locations.firstOrNull() == location) {
            locations = locations swap (location to placeholderLocationAtIndex(0))
        } else {
            locations = locations.filter { it != location }
        }
    }

    private fun editLocation(before: Location) {
        EditLocationActivity.Builder().apply {
            location = before
            // indexOf gives the first equal entry, or -1 if none matches.
            position = locations.indexOf(before)
            mode = this@LocationListFragment.mode
            onSelect = { after ->
                locations = locations swap (before to after)
            }
        }.startFrom(this@LocationListFragment)
    }

    private fun saveClicked() {
        (activity as? LocationsPickActivity)?.saveLocations(locations.filter { it.point != null })
    }

    // Replaces every element equal to the first item with the second, keeping size and order.
    private infix fun List<Location>.swap(pair: Pair<Location, Location>) =
        this.map { if (it == pair.first) pair.second else it }

    private fun getSuggestions() {
        // A user without a regionId makes view creation throw instead of simply showing no
        // suggestions.
        val regionId = PersistenceServices.getInstance().user?.general?.regionId
            ?: throw Exception("No regionId trying to get suggested locations.")
        NetworkServices.getInstance().regionsAPI.getRecommendedPlaces(regionId).subscribeOnceUI {
            // Only a successful response updates suggestions, and failures leave the current ones
            // in place.
            it.onSuccess { places ->
                suggestions = places
                inflateSuggestions()
            }
        }
    }

    internal fun inflateSuggestions() {
        // Clearing first keeps repeated calls from duplicating rows, and places already in the
        // list are skipped.
        suggestionsLayout.removeAllViews()
        suggestions.forEach { place ->
            place.location?.let { location ->
                if (!locations.contains(location)) {
                    val view = locationsInflater.inflater.inflate(R.layout.view_suggested_location, null)
                    view.findViewById<TextView>(R.id.textView).apply {
                        setOnClickListener { addLocation(location) }
                        text = place.name
                    }
                    suggestionsLayout.addView(view)
                }
            }
        }
    }

    private fun addLocation(location: Location) {
        val nbRealLocations = locationsInflater.realLocationsIn(locations)
        // In transport mode, taps are ignored once two real locations are present.
        if (!isTransport || nbRealLocations < 2) {
            locations = locationsInflater.replaceFirstPlaceholderOrAdd(location, locations)
        }
    }
}
