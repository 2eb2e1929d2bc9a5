/*
 * Lets the user pick a location by dropping a pin on either the Google map surface or an image map
 * picked from a list. Drops from any artist go through onDrop, which replaces the location list
 * and starts an address lookup. setLocations pads the list, fills unlocated entries with
 * placeholder text and, once the artists exist, pushes the list to the dialog and redraws every
 * marker. The surface selector swaps the shown map and brings back the earlier locations only when
 * the original surface is picked again. Saving hands the located entries and the chosen surface to
 * the hosting PinDropActivity.
 */
package com.pelvovik.core.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.PickItemActivity
import com.pelvovik.core.android.activity.PinDropActivity
import com.pelvovik.core.android.dialogs.DialogAddLocations
import com.pelvovik.core.android.helper.LocationsInflater
import com.pelvovik.core.android.maps.ImageMapArtist
import com.pelvovik.core.android.maps.MapAccordionFragment
import com.pelvovik.core.android.maps.MapLocation
import com.pelvovik.core.android.model.entity.Location
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.model.entity.Surface
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI

class PinDropFragment : MapAccordionFragment() {

    /**
     * Chooses the icon set for the dialog and for the markers drawn in redrawLocations.
     */
    private var mode: LocationsInflater.Mode = LocationsInflater.Mode.INCIDENT
    private lateinit var dialogAddLocations: DialogAddLocations
    private var locations: List<Location> = emptyList()

    /**
     * Snapshot taken in onArtistsCreated, restored when the selector returns to the surface whose
     * id matches oldSurface.
     */
    private var oldLocations: List<Location> = emptyList()

    /**
     * The Google surface stays chosen until setSurface or the selector replaces it.
     */
    private var chosenSurface = googleMapSurface
    private var oldSurface = googleMapSurface

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pin_drop, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        showSurfaceSelectorButton(true)

        requireView().findViewById<ImageButton>(R.id.surfaceSelectorButton).setOnClickListener {
            onSurfaceSelectorButtonClick()
        }

    }

    override fun onArtistsCreated() {


        mapArtist.onDrop = { onDrop(it); }

        // The dialog cannot be closed and entries cannot be deleted, so its positive action, which
        // saves, is the only way out.
        dialogAddLocations = DialogAddLocations(dialogArtist).apply {
            canDelete = false
            useIconsFor(mode)
            setCloseable(false)
            setTitle(R.string.add_location_action)
            positiveAction = { saveClicked() }
            setLocations(this@PinDropFragment.locations)
            show()
        }

        activity?.after(10) { updateMyMarker() }

        // setLocations now sees the artists as created, so the stored list reaches the dialog and
        // is drawn.
        locations.also {
            oldLocations = it
            setLocations(it)
        }

        mapArtist.setAutoCentre()
        // setLocations just above always leaves at least one entry, so first() has an element.
        locations.first().point?.also(::lookupAddressForPoint)

    }

    /**
     * Image map artists get the same drop handler as the Google artist, but only once the mapping
     * exists.
     */
    override fun onImageMapArtistsCreated() {
        if (imageMapArtistsMappingCreated()) {
            mapSurfacesBackToImageMapArtists.values.forEach { surfaceArtist ->
                (surfaceArtist as ImageMapArtist).onDrop = { onDrop(it); }
            }
        }
    }

    fun setMode(mode: LocationsInflater.Mode) {
        this.mode = mode
    }

    /**
     * An empty input gets one blank Location appended, and every entry without a point becomes a
     * placeholder: [] turns into one entry titled tap_location, [A, blank] keeps A and titles
     * index 1 tap_map_to_add_location. Until the artists exist, the list is only stored.
     */
    fun setLocations(locs: List<Location>) =
            (locs + if (locs.lastOrNull() == null) listOf(Location()) else listOf()).mapIndexed { i, location ->
                if (location.point == null) placeholderLocationAtIndex(i) else location
            }.also {
                locations = it
            }.let {
                if (artistsCreated()) {
                    dialogAddLocations.setLocations(it)
                    redrawEverything()
                }
            }

    private fun placeholderLocationAtIndex(index: Int) =
        Location(
            if (index == 0)
                getString(R.string.tap_location)
            else
                getString(R.string.tap_map_to_add_location)
        )

    private fun onDrop(point: Point) {
        // Each drop replaces the whole list, so only one pin is kept at a time.
        setLocations(listOf(Location(point = point)))
        lookupAddressForPoint(point)
    }

    /**
     * Both the Google artist and every visible surface artist are cleared first, so redrawing does
     * not stack duplicate markers.
     */
    private fun redrawEverything() {
        mapArtist.removeAll()
        visibleSurfaceIdToArtists.forEach { it.value.removeAll() }
        updateMyMarker()
        redrawLocations()
    }

    private fun redrawLocations() =
        locations.run {
            filter { it.point != null }.size.let { size ->
                forEachIndexed { i, location ->
                    if (location.point != null) {
                        var icon = LocationsInflater.iconForModeAndPosition(mode, i)
                        var nextNumber = i + 1
                        // With exactly one located entry, the single icon is used and no number is
                        // shown. Otherwise the number is the index in the whole list plus one, so
                        // [A, B] shows 1 and 2.
                        if (size == 1) {
                            nextNumber = 0
                            icon = LocationsInflater.iconForSingle(mode)
                        }
                        MapLocation(location, icon, if (nextNumber > 0) nextNumber else null).also { tmpLocation ->
                            mapArtist.add(tmpLocation)
                            visibleSurfaceIdToArtists.forEach {
                                it.value.add(tmpLocation)
                            }
                        }
                    }
                }
                // The camera is fitted to all markers only when more than one exists.
                if (size > 1)
                    mapArtist.moveToAll()
            }
        }

    private fun saveClicked() {
        (activity as? PinDropActivity)?.run {
            // Placeholder entries without points are left out of what is saved.
            saveLocationsAndSurface(locations.filter { it.point != null }, chosenSurface)
        }
    }

    // Points on an image map are converted to geographic coordinates before the address lookup
    private fun lookupAddressForPoint(pt: Point) =
        (if (chosenSurface.id == null) {
            pt
        } else {
            // The surface's toGeo functions map the point's u and v to a pair, which is passed to
            // Point in reverse order, second then first. Without toGeo the raw point is used.
            chosenSurface.toGeo?.let { function ->
                pt.run {
                    function.x(toU(), toV()) to function.y(toU(), toV())
                }.let {
                    Point(it.second, it.first)
                }
            } ?: pt
        }).let { calculatedPoint ->
            NetworkServices.getInstance().regionsAPI.getAddress(PersistenceServices.getInstance().user?.general?.regionId ?: "", calculatedPoint).subscribeOnceUI {
                // On the Google surface, the entry whose point matches the returned one is
                // replaced by the whole result. On an image map, entries are matched against the
                // original pt and only the address text is copied, so image coordinates are kept.
                it.onSuccess { address ->
                    locations = if (chosenSurface.id == null) {
                        locations.map { location ->
                            if (location.samePointAs(address)) address else location
                        }
                    } else {
                        locations.map { location ->
                            if (location.samePointAs(Location(point = pt))) location.copy(address = address.address) else location
                        }
                    }
                    setLocations(locations)
                }
            }

        }

    /**
     * True only when both sides have points with matching coordinates. A null point or a null
     * location gives false.
     */
    private infix fun Location.samePointAs(location: Location?) =
        point?.let { ownPoint -> location?.point?.let { ownPoint.hasLatLngOf(it.toLatLng()) } } == true

    private fun onSurfaceSelectorButtonClick() {
        // The Google surface is always offered first, followed by the maps from TaskManager, and
        // the current surface is preselected.
        PickItemActivity.WithChoices(listOf(googleMapSurface) + TaskManager.getInstance().getMaps()).also { withChoices ->

            withChoices.title = getString(R.string.select_surface)
            withChoices.chosen = listOfNotNull(chosenSurface)
            withChoices.adapter = { surface -> surface.name ?: getString(R.string.pin_drop_unnamed_map) }
            withChoices.subTextAdapter = { it.description }
            withChoices.imageAdapter = { it.imageUrl }
            withChoices.onSuccess = {

                chosenSurface = withChoices.chosen.first()

                listOf(resetGeoData(chosenSurface)).let { surfaces ->

                    val locations = if (chosenSurface.id == oldSurface.id) oldLocations else listOf()

                    // Any other surface starts with an empty list, which setLocations turns into a
                    // single placeholder.
                    setMaps(surfaces)
                    setLocations(locations)

                }

            }
            withChoices.startFrom(this)
        }
    }

    /**
     * A null surface means the Google map. Setting both fields lets a later selector pick of the
     * same surface restore oldLocations.
     */
    fun setSurface(surface: Surface?) {
        (surface ?: googleMapSurface).let {
            oldSurface = it
            chosenSurface = it
            setMaps(listOf(resetGeoData(it)))
        }
    }

    /**
     * Only setMaps gets the stripped copy. chosenSurface keeps its toGeo for the address lookup.
     */
    private fun resetGeoData(surface: Surface) = surface.copy(toGeo = null, fromGeo = null)

}
