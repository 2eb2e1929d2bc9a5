/*
 * Builds one row view per route location inside a LinearLayout, choosing each row's marker icon,
 * number label and text colour, and whether its ETA, delete and wait controls show. The mode set
 * by useIconsFor drives icons and numbering, so call it before inflate; useIconsFor itself does
 * not redraw. inflate(trip) takes the planned route's non-waypoint locations and passes them to
 * inflate(list), which builds icon, digit and wait maps keyed by location before adding rows.
 * Because those maps are keyed by equality, equal locations share the last computed value. The
 * public list helpers return new lists and leave their input unchanged.
 */
package com.pelvovik.core.android.helper

import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Location
import com.pelvovik.core.android.model.entity.Trip
import com.pelvovik.core.android.util.getDistanceString
import com.pelvovik.core.android.util.getTimeStringFromMinutes
import com.pelvovik.core.android.util.visibleOrGone
import kotlinx.android.synthetic.main.list_item_transport_location.view.*

class LocationsInflater(private val locationsLayout: LinearLayout, val inflater: LayoutInflater) {

    enum class Mode {
        TRANSPORT, NEWS, INCIDENT
    }

    // Set only by inflate(trip) and never cleared, so later inflate(list) calls still show the
    // trip's distance and time and use it when collapsing.
    private var trip: Trip? = null

    private var mode = Mode.TRANSPORT
    // True only in TRANSPORT mode, where numbering starts at 0 instead of 1.
    private var startFromZero = true
    private var locations: List<Location> = listOf()

    private val baseApplication = BaseApplication.instance

    var selectAction: (Location) -> Unit = {}
    var deleteAction: (Location) -> Unit = {}
    var waitAction: (Location) -> Unit = {}

    var canWait = false
    var showEtas = false
    var canDelete = false

    var collapse = false

    // Redraws the last list given to inflate with the new flag; a stored trip still applies.
    fun setCollapsed(how: Boolean) {
        collapse = how
        inflate(locations)
    }

    var iconSingle = R.drawable.icon_incident_single_location_marker
        private set
    var iconFirst = R.drawable.icon_incident_1st_location_marker
        private set
    var iconAfter = R.drawable.icon_incident_subsequent_location_marker
        private set

    fun useIconsFor(mode: Mode) {
        this.mode = mode

        iconSingle = Companion.iconForSingle(mode)
        iconFirst = Companion.iconForModeAndPosition(mode, 0)
        iconAfter = Companion.iconForModeAndPosition(mode, 1)

        startFromZero = mode == Mode.TRANSPORT
    }

    // Example: NEWS with three located points gives first, after, after. With at most one located
    // point every row starts as single, but placeholders after index 0 become after, and in
    // TRANSPORT so does index 1, so [pickup, placeholder] shows the single icon then the after
    // icon.
    private fun iconMapForLocations(locations: List<Location>): Map<Location, Int> {
        val isTransport = mode == Mode.TRANSPORT
        val locationsWithPoints = locations.filter { it.point != null }
        val howMany = locationsWithPoints.size
        return locations.mapIndexed {index, location ->
            val isPlaceholder = location.point == null
            var icon = if (index == 0) iconFirst else iconAfter
            if (howMany <= 1) {
                icon = iconSingle
            }
            if (isPlaceholder && index > 0) {
                icon = iconAfter
            }
            if (isTransport && howMany < 2 && index == 1) {
                icon = iconAfter
            }
            location to icon
        }.toMap()
    }

    // Example: TRANSPORT with three located points gives "", "", "2", because 0 is blanked and the
    // rule at the end blanks "1". NEWS with three points gives "1", "2", "3". With fewer than two
    // points outside TRANSPORT all labels start blank, and placeholders past index 0 get "+".
    private fun digitMapForLocations(locations: List<Location>): Map<Location, String> {
        val isTransport = mode == Mode.TRANSPORT
        val numberOfLocationsWithPoints = locations.filter { it.point != null }.size
        return locations.mapIndexed { index, location ->
            val isPlaceholder = location.point == null

            var startAtIndex = if (startFromZero) index else index +1
            var number = startAtIndex.toString()

            // text representation of zero is blank
            if (number == "0") {
                number = ""
            }

            if (numberOfLocationsWithPoints < 2 && !isTransport) {
                number = ""
            }
            if (isPlaceholder && index > if (isTransport) 1 else 0) {
                number = "+"
            }
            // When collapsed, any blank label after the first row turns into "+".
            if (collapse && number == "" && index > 0) {
                number = "+"
            }
            if (isTransport && number == "1") {
                number = ""
            }

            location to number
        }.toMap()
    }

    // Example: with four locations only index 1 can show the wait control, since index 0 and the
    // last two positions are excluded.
    private fun waitMapForLocations(locations: List<Location>): Map<Location, Boolean> {
        return locations.mapIndexed { index, location ->
            val isFirst = index == 0
            val isNotBeforePickUpOrDestination = index < locations.size - 2
            val shouldDisplayIcon = canWait && !isFirst && isNotBeforePickUpOrDestination
            location to shouldDisplayIcon
        }.toMap()
    }

    fun inflate(trip: Trip) {
        this.trip = trip

        // Throws when the trip has no planned route.
        var list = trip.plannedRoute?.toLocations()?.filter{
            it.point?.isWaypoint != true
        }?: throw Exception("No locations.")

        inflate(list)
    }

    fun inflate(locs: List<Location>) {
        locations = locs

        val size = locs.size
        val digitMap = digitMapForLocations(locs)
        val iconMap = iconMapForLocations(locs)
        val waitMap = waitMapForLocations(locs)

        var list: List<Location> = locs

        // Drops placeholders at index 2 or later, keeps index 1 even if it is a placeholder, then
        // keeps only the first and last remaining entries.
        if (collapse && size > 2) {
            // show results 0 and last only
            list = locs.filterIndexed { index, location ->
                // show original placeholder, if any
                if (index >= 2 && location.point == null) {
                    return@filterIndexed false
                }
                return@filterIndexed true
            }
            list = listOf(list.first(), list.last())
        }

        // except don't show waypoints if not picked up
        if (collapse && trip != null) {
            // With a trip this overrides the step above and shows one row from the full list: the
            // last location once picked up, otherwise the first.
            list = listOf(if (!trip!!.isNotPickedUp()) locs.last() else locs.first())
        }

        // filter list if we're showing transport locations,
        // only first two are ever shown
        val trimmedList = if (mode != Mode.TRANSPORT || list.size <= 2) list else list.take(2)

        // Clearing first means each call replaces the rows rather than adding to them.
        locationsLayout.removeAllViews()
        trimmedList.forEachIndexed { index, location ->

            val rowView = inflater.inflate(R.layout.list_item_transport_location, null)
            locationsLayout.addView(rowView)

            val isPlaceholder = location.point == null

            // The first row never shows an ETA.
            val isETAForNewChoiceVisible = if (index == 0) false else showEtas
            rowView.etaLayout.visibleOrGone(isETAForNewChoiceVisible)

            if (trip != null) {
                // Every row shows the whole planned route's distance and time.
                rowView.distanceTimeTextView.text = formattedDistTime(trip?.plannedRoute?.distance, trip?.plannedRoute?.time)
            }

            rowView.addressTextView.setTextColor(greyOrNot(isPlaceholder) )
            rowView.addressTextView.text = location.addressOrLatLng()
            // Maps are looked up by location equality, and the digit and wait maps were built over
            // the full list, so indices refer to positions before collapsing.
            rowView.numberTextView.text = digitMap[location]
            rowView.iconImageView.setImageResource(iconMap[location] ?: iconAfter)

            rowView.setOnClickListener {
                selectAction(location)
            }

            // Placeholders cannot be deleted.
            val showDeleteButton = canDelete && ! isPlaceholder
            rowView.deleteButton.visibleOrGone(showDeleteButton)

            rowView.deleteButton.setOnClickListener {
                deleteAction(location)
            }

            val isWaitDisplayed = waitMap[location] ?: false
            rowView.waitingLayout.visibleOrGone(isWaitDisplayed)

            rowView.waitingLayout.setOnClickListener {
                waitAction(location)
            }
        }
    }

    @ColorInt
    private fun greyOrNot(isPlaceholder: Boolean): Int {
        val colorId = if (isPlaceholder) R.color.location_choice_placeholder else R.color.location_choice_text
        return ContextCompat.getColor(inflater.context, colorId)
    }

    // A missing value prints as "-", so a null distance with a known time gives "- / " followed by
    // the time text.
    private fun formattedDistTime(dist: Int?, time: Int?): String =
        (if (dist == null) "-" else getDistanceString(dist.toDouble())) + " / " +
                (if (time == null) "-" else getTimeStringFromMinutes(time.toLong()))

    // In TRANSPORT, removing the first location swaps in a pickup-labelled Location, and removing
    // index 1 of a two-item list swaps in a destination-labelled one, so the list keeps its
    // length. In other modes this only happens when removing the single location. A location that
    // is not in the path leaves it unchanged.
    fun locationsAfterDeleting(location: Location, path: List<Location>): List<Location> {
        var list = path

        val index = path.indexOf(location)

        val pickupLabel = baseApplication.getString(R.string.choose_pick_up_point_label)
        val destLabel = baseApplication.getString(R.string.choose_destination_label)
        val singleLabel = baseApplication.getString(R.string.transport_choosing_location)

        if (mode == Mode.TRANSPORT) {
            if (index == 0) {
                list = swap(path, location, Location(pickupLabel))
            }

            if (index == 1 && list.size == 2) {
                list = swap(list, location, Location(destLabel))
            }
        } else {
            if (index == 0 && path.size == 1) {
                list = swap(list, location, Location(singleLabel))
            }
        }

        return list.filter { it != location }
    }

    // Fills the first location without a point if there is one; otherwise appends. swap replaces
    // every element equal to that placeholder.
    fun replaceFirstPlaceholderOrAdd(location: Location, locations: List<Location>): List<Location> {
        val placeholder = locations.firstOrNull { it.point == null }
        return if (placeholder == null) locations + location else swap(locations, placeholder, location)
    }

    // Counts only locations that have a point.
    fun realLocationsIn(locations: List<Location>): Int {
        val realLocations = locations.filter { it.point != null }
        return realLocations.size
    }

    // Returns a new list with every element equal to old replaced.
    private fun swap(list: List<Location>, old: Location, nuu: Location): List<Location> {
        val mapped = list.map {
            if (it == old) nuu else it
        }
        return mapped
    }

    companion object {
        fun iconForSingle(mode: Mode): Int {
            return when (mode) {
                Mode.TRANSPORT -> R.drawable.icon_pickup_point_on
                Mode.NEWS -> R.drawable.icon_news_single_location_marker
                else -> R.drawable.icon_incident_single_location_marker
            }
        }

        /**
         * A size of exactly 1 picks the single icon; otherwise position 0 gets the first icon and
         * any other position the subsequent icon. useIconsFor passes no size.
         */
        fun iconForModeAndPosition(mode: Mode, position: Int, size: Int? = null): Int {
            return if ((size == null || size != 1)) {
                if (position == 0) {
                    when(mode) {
                        Mode.TRANSPORT -> R.drawable.icon_pickup_point_on
                        Mode.NEWS -> R.drawable.icon_news_1st_location_marker
                        else -> R.drawable.icon_incident_1st_location_marker
                    }
                } else {
                    when(mode) {
                        Mode.TRANSPORT -> R.drawable.icon_destination_marker_on
                        Mode.NEWS -> R.drawable.icon_news_subsequent_location_marker
                        else -> R.drawable.icon_incident_subsequent_location_marker
                    }
                }
            } else {
                iconForSingle(mode)
            }
        }
    }



}
