/*
 * Lets the user mark either a route of point locations or a region (rectangle, ellipse or
 * free-drawn polygon) on the map, and hands the result to the hosting LocationsPickActivity. The
 * map callbacks for drop, drag and click are wired in onArtistsCreated. They update the path,
 * ellipse, polygonHandles and centreLocation fields, then redraw through redrawRegion and
 * redrawPath. setShape decides which markers, dialog and buttons are visible. setMode and
 * setLocations can run before the map artists exist: setLocations then only stores state, and
 * onArtistsCreated later builds the dialogs and markers from it. Address lookups finish
 * asynchronously and write their results back into path and centreLocation wherever the point
 * matches.
 */
package com.pelvovik.core.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.android.gms.maps.model.Marker
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.LocationsPickActivity
import com.pelvovik.core.android.dialogs.DialogAddLocations
import com.pelvovik.core.android.dialogs.DialogAddPerimeter
import com.pelvovik.core.android.helper.LocationsInflater
import com.pelvovik.core.android.maps.MapBaseFragment
import com.pelvovik.core.android.maps.MapLine
import com.pelvovik.core.android.maps.MapLocation
import com.pelvovik.core.android.model.entity.Ellipse
import com.pelvovik.core.android.model.entity.Location
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.service.LocationManager
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.util.add
import com.pelvovik.core.android.util.angleTo
import com.pelvovik.core.android.util.calculateDistanceInMeters
import com.pelvovik.core.android.util.centreOfMass
import com.pelvovik.core.android.util.centreOfMassInLatLng
import com.pelvovik.core.android.util.centreOfMassInPoint
import com.pelvovik.core.android.util.markersToPoints
import com.pelvovik.core.android.util.subtract
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.visibleOrNot
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import kotlin.math.PI

/**
 * This is the screen where a user can select a location(s) on the map.
 * It is also used for selecting a region perimeter.
 */
class LocationDrawFragment : MapBaseFragment() {

    private lateinit var dialogAddPerimeter: DialogAddPerimeter
    private lateinit var dialogAddLocations: DialogAddLocations
    private var mode = LocationsInflater.Mode.TRANSPORT //default
    /**
     * Derived from mode, so setMode updates both together; placeholder text and onDrop's
     * two-location limit read this flag.
     */
    private var isTransport = (mode == LocationsInflater.Mode.TRANSPORT)
    private var shape = Shape.PATH

    private var path = listOf<Location>()
    private var pathOnly = true
    private var centreLocation = Location()
    /**
     * Radii are compared with distances from calculateDistanceInMeters in onDrag, and angle
     * receives degrees there; the centre stays null until initialiseMarkers assigns one.
     */
    private var ellipse = Ellipse(null, 200, 200, 0.0)

    private var centreMarker: Marker? = null
    /**
     * Matched by index with handleAngles; the handles at 0 and 2 sit on the X axis and resize
     * radiusX, the handles at 1 and 3 sit on the Y axis and resize radiusY.
     */
    private var handleMarkers = listOf<Marker>()
    private val handleAngles = listOf(0.0, PI / 2, 1 * PI, 3 * PI / 2)
    /**
     * Kept in vertex order; the polygon is drawn and saved in this order.
     */
    private var polygonHandles = listOf<Marker>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_location_draw, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Toggles the shape menu: it is shown if currently not visible, and hidden otherwise.
        requireView().findViewById<ImageButton>(R.id.button).setOnClickListener {
            requireView().findViewById<View>(R.id.shapeMenuView).visibleOrNot(
                    !(requireView().findViewById<LinearLayout>(R.id.shapeMenuView).visibility == View.VISIBLE))
        }
        requireView().findViewById<ImageView>(R.id.pathButton).setOnClickListener { setShape(Shape.PATH) }
        requireView().findViewById<ImageView>(R.id.rectangleButton).setOnClickListener { setShape(Shape.RECTANGLE) }
        requireView().findViewById<ImageView>(R.id.ellipseButton).setOnClickListener { setShape(Shape.ELLIPSE) }
        requireView().findViewById<ImageView>(R.id.polygonButton).setOnClickListener { setShape(Shape.POLYGON) }
        requireView().findViewById<ImageButton>(R.id.resetButton).setOnClickListener { resetPolygon() }
    }

    /**
     * The dialogs and markers must exist before setShape runs, because setShape shows a dialog and
     * sets marker visibility; mode is read here for icons and titles, so it should already be set.
     */
    override fun onArtistsCreated() {
        mapArtist.onDrop = { onDrop(it) }
        mapArtist.onDrag = { a, b, c -> onDrag(a, b, c) }
        mapArtist.onClick = { onClick(it) }

        dialogAddLocations = DialogAddLocations(dialogArtist).apply {
            canDelete = true
            useIconsFor(mode)
            setCloseable(false)
            setTitle(if (mode == LocationsInflater.Mode.TRANSPORT) R.string.book_a_trip_label else R.string.add_location_action)
            deleteAction = { location -> deleteLocation(location) }
            positiveAction = { saveClicked() }
            setLocations(path)
        }
        dialogAddPerimeter = DialogAddPerimeter(dialogArtist).apply {
            useIconsForNews(mode == LocationsInflater.Mode.NEWS)
            setCloseable(false)
            positiveAction = { saveClicked() }
        }

        initialiseMarkers()
        setShape(shape)

        mapArtist.setAutoCentre()
    }

    /**
     * Centre fallback order: the ellipse centre if it is set, else the stored centreLocation
     * point, else the device's point, else the camera target. A polygon received through
     * setLocations is rebuilt as handles and treated as already closed, with its centre of mass as
     * the centre.
     */
    private fun initialiseMarkers() {
        val centreIcon =
                if (mode == LocationsInflater.Mode.INCIDENT) R.drawable.icon_incident_single_location_marker
                else R.drawable.icon_news_single_location_marker

        polygonSent?.let {
            polygonHandles = it.map { handleAtPoint(it) }
            val c = polygonHandles.markersToPoints().centreOfMassInPoint()
            centreLocation = Location(point = c)
            lookupAddressForPoint(c)
            isClosed = true
        }

        if (ellipse.centre != null) centreLocation = centreLocation.copy(point = ellipse.centre)
        val p = centreLocation.point ?: LocationManager.getInstance().myPoint ?: Point.fromLatLng(map.cameraPosition.target)
        centreLocation = centreLocation.copy(point = p)

        ellipse = ellipse.copy(centre = p)

        // Places one draggable handle on the ellipse boundary at each of the four handle angles.
        handleMarkers = handleAngles.map { a -> handleAtPoint(ellipse.boundaryPointAtAngle(a)) }

        centreMarker = mapArtist.drawMarker(p, centreIcon, null, 0.5f, 1.0f)
        // Handles use zIndex 10, so the centre marker draws above them.
        centreMarker?.zIndex = 11f
        centreMarker?.isDraggable = true

        val c = centreLocation.point
        // Skips the lookup when an address is already known, for example one carried in by
        // setLocations.
        if (centreLocation.address == null && c != null)
            lookupAddressForPoint(c)
    }

    fun setMode(mode: LocationsInflater.Mode) {
        this.mode = mode
        isTransport = (mode == LocationsInflater.Mode.TRANSPORT)
    }

    /**
     * Hides the shape menu button so the user cannot leave path mode; this needs the view to
     * exist.
     */
    fun setPathOnly(how: Boolean) {
        pathOnly = how
        if (how)
            requireView().findViewById<ImageButton>(R.id.button).visibleOrGone(false)
    }

    /**
     * Each shape has its own dialog: PATH shows the locations dialog, while every region shape
     * shows the perimeter dialog. Handle visibility follows the shape: the four ellipse handles
     * appear for both the rectangle and the ellipse, and the polygon handles appear only for the
     * polygon.
     */
    private fun setShape(shape: Shape) {
        this.shape = shape
        requireView().findViewById<LinearLayout>(R.id.shapeMenuView).visibleOrNot(false)

        requireView().findViewById<ImageButton>(R.id.button).setImageResource(when (shape) {
            Shape.PATH -> R.drawable.icon_add_location_point
            Shape.RECTANGLE -> R.drawable.icon_add_square_perimeter
            Shape.ELLIPSE -> R.drawable.icon_add_circle_perimeter
            Shape.POLYGON -> R.drawable.icon_add_polygon_perimeter
        })

        if (shape == Shape.PATH)
            dialogAddLocations.show()
        else
            dialogAddPerimeter.show()

        val isRegion = shape != Shape.PATH
        val isPolygon = shape == Shape.POLYGON

        centreMarker?.setVisible(isRegion)
        handleMarkers.forEach { it.setVisible(shape == Shape.ELLIPSE || shape == Shape.RECTANGLE) }
        polygonHandles.forEach { it.setVisible(shape == Shape.POLYGON) }
        requireView().findViewById<ImageButton>(R.id.resetButton).visibleOrGone(isPolygon)

        if (isRegion) {
            updateRegionInterface()
            centreMarker?.position?.let { mapArtist.moveTo(it) }
        }
        val hint = shape == Shape.RECTANGLE || shape == Shape.ELLIPSE
        showDragHint(hint)
        (this.activity as? LocationsPickActivity)?.showToggleButton(!isRegion)
        redrawEverything()
    }

    /**
     * The seen flag is read before it is written, so the call that marks it seen still acts on the
     * old value. Once the flag is seen, requests to show the hint return early, but hiding always
     * goes through. Example: the first finished drag calls (false, true); it reads false, stores
     * true and hides the hint. A later setShape(ELLIPSE) reads true and returns.
     */
    private fun showDragHint(showNow: Boolean, seenNow: Boolean = false) {
        val seenBefore = PersistenceServices.getInstance().getBoolean("region.drag.hint.seen",false).also {
            if (seenNow) PersistenceServices.getInstance().putBoolean("region.drag.hint.seen",true)
        }
        if (seenBefore && showNow) return
        requireView().findViewById<LinearLayout>(R.id.dragHintLayout).visibleOrGone(showNow)
    }


    fun getLocations() = path

    private var isClosed = false
    private var polygonSent: List<Point>? = null

    /**
     * If the first location carries an ellipse or polygon, the shape, centre and region data are
     * stored and the method returns without touching path or redrawing; initialiseMarkers and
     * setShape apply them later.
     */
    fun setLocations(locs: List<Location>) {
        (locs.firstOrNull())?.let {
            it.ellipse?.let { e -> ellipse = e; centreLocation = it; shape = Shape.ELLIPSE; return@setLocations }
            it.polygon?.points?.let { p -> polygonSent = p; centreLocation = it; shape = Shape.POLYGON; return@setLocations }
        }

        val last = locs.lastOrNull()
        // Keeps one trailing empty slot for the next tap: [A, B] with points becomes [A, B,
        // empty], while [A, empty] stays as it is; an empty list becomes [empty].
        val locations = if (last == null || last.point != null) locs + Location() else locs
        // Each point-less entry is replaced by prompt text chosen by its position.
        val filledInLocations = locations.mapIndexed { i, l -> if (l.point != null) l else placeholderLocationAtIndex(i) }
        path = filledInLocations

        if (!artistsCreated()) return

        dialogAddLocations.setLocations(filledInLocations)

        redrawEverything()
    }

    /**
     * Transport prompts by index: 0 asks for pick-up, 1 asks for the destination, and later
     * indexes ask for more destinations. Other modes ask for a location at 0 and for additional
     * ones after that.
     */
    fun placeholderLocationAtIndex(index: Int) = Location(
            if (isTransport) when (index) {
                0 -> getString(R.string.tap_pick_up_point)
                1 -> getString(R.string.tap_destination)
                else -> getString(R.string.tap_map_to_add_destination)
            } else if (index == 0) getString(R.string.tap_location) else getString(R.string.tap_map_to_add_location)
    )



    private fun onDrop(point: Point) {
        if (shape == Shape.PATH) {
            val realLocations = dialogAddLocations.locationsInflator.realLocationsIn(path)
            // Transport trips stop accepting taps once two real locations are set.
            if (isTransport && realLocations >= 2) return// we already have the locations we need

            val newPath = dialogAddLocations.locationsInflator.replaceFirstPlaceholderOrAdd(Location(point = point), path)
            setLocations(newPath)
            lookupAddressForPoint(point)
        }
        // Vertices are added only until the polygon is closed; resetPolygon reopens it.
        if (shape == Shape.POLYGON && !isClosed) {
            val newPoint = handleAtPoint(point)
            polygonHandles = polygonHandles + newPoint

            centreMarker?.position = polygonHandles.markersToPoints().centreOfMassInLatLng()
            // A centre and an address make sense only from three vertices upwards.
            centreMarker?.setVisible(polygonHandles.size > 2)

            if (polygonHandles.size > 2) {
                val c = polygonHandles.markersToPoints().centreOfMassInPoint()
                centreLocation = Location(point = c)
                dialogAddPerimeter.setLocation(centreLocation)
                lookupAddressForPoint(c)
            }
            if (polygonHandles.size == 1)
                // The first vertex is registered as clickable, so a click can reach onClick, which
                // closes the polygon once more than two vertices exist.
                mapArtist.addClickableItem(newPoint, "first")

            redrawRegion()
        }
        showDragHint(true)
    }

    private fun onDrag(whichThing: Any?, newPoint: Marker, isFinished: Boolean) {
        if (isFinished)
            showDragHint(false, seenNow = true)
        // Dragging the centre moves the ellipse, and it also translates every polygon handle by
        // the offset between the new centre and their current centre of mass. Example: a centre of
        // mass at (10, 10) and a drop at (12, 11) shifts every handle by (2, 1).
        if (newPoint == centreMarker) {
            val p = newPoint.position
            ellipse = ellipse.copy(centre = Point.fromLatLng(p)!!)

            if (polygonHandles.isNotEmpty()) {
                // move every polygon handle by the same offset as the centre
                val currentDifferences = polygonHandles.map { it.position }
                val newDifferences = currentDifferences.add(p.subtract(currentDifferences.centreOfMass().toLatLng()))
                newDifferences.forEachIndexed { i, l -> polygonHandles[i].position = l }
            }

            centreLocation = Location(point = Point.fromLatLng(p))
            dialogAddPerimeter.setLocation(centreLocation)

            // The address is looked up only when the drag ends, not on every intermediate move.
            if (isFinished) lookupAddressForPoint(Point.fromLatLng(p)!!)
        }
        if (shape == Shape.PATH && isFinished) {
            // For path markers, whichThing is the Location model registered with the marker;
            // anything else is ignored.
            val oldLocation = whichThing as? Location ?: return
            val newLocation = Location(point = Point.fromLatLng(newPoint.position))
            log("model = $whichThing")
            log("marker = $newPoint")
            // Re-registers the marker with the new model so the next drag passes newLocation,
            // which matches the entry swapped into path.
            mapArtist.addClickableItem(newPoint, newLocation)
            setLocations(path.swap(oldLocation, newLocation))
            newLocation.point?.let { lookupAddressForPoint(it) }
        }

        if ((shape == Shape.RECTANGLE || shape == Shape.ELLIPSE) && newPoint != centreMarker) {
            val centre = ellipse.centre?.toLatLng() ?: return
            // The new radius is the handle's distance from the centre in metres, truncated to an
            // Int.
            val newMag = calculateDistanceInMeters(centre, newPoint.position).toInt()

            val index = handleMarkers.indexOf(newPoint)
            if (index in 0..3) {
                // The rotation is the angle from the centre to the handle minus that handle's rest
                // angle, converted to degrees. Example: the handle at index 1 (rest angle PI/2)
                // dragged to angle PI gives (PI - PI/2) * 180 / PI = 90.
                val rotation = (centre.angleTo(newPoint.position) - handleAngles[index]) * 180 / PI

                if (index == 0 || index == 2) {
                    ellipse = ellipse.copy(radiusX = newMag, angle = rotation)
                }
                if (index == 1 || index == 3) {
                    ellipse = ellipse.copy(radiusY = newMag, angle = rotation)
                }
            }
        }
        if (shape == Shape.POLYGON && newPoint != centreMarker) {
            val c = polygonHandles.markersToPoints().centreOfMassInLatLng()
            centreMarker?.position = c

            ellipse = ellipse.copy(centre = Point.fromLatLng(c))
            if (polygonHandles.size > 2) {
                centreLocation = Location(point = Point.fromLatLng(c))
                dialogAddPerimeter.setLocation(centreLocation)
                if (isFinished) lookupAddressForPoint(Point.fromLatLng(c)!!)
            }
        }

        // After every drag, all four handles are snapped back onto the updated ellipse. The
        // dragged handle lands on the boundary, and the others follow the new radius and rotation.
        handleAngles.forEachIndexed { i, angle ->
            val p = ellipse.boundaryPointAtAngle(angle)
            handleMarkers[i].position = p.toLatLng()
        }
        redrawRegion()
    }


    /**
     * Any marker click closes the polygon when it has more than two vertices.
     */
    private fun onClick(marker: Any?) {
        log(marker.toString())
        if (shape == Shape.POLYGON && polygonHandles.size > 2) {
            isClosed = true
            redrawRegion()
        }
    }

    /**
     * Clears the map drawings, then redraws the user marker, the region and the path in that
     * order.
     */
    private fun redrawEverything() {
        mapArtist.removeAll()
        updateMyMarker()
        redrawRegion()
        redrawPath()
    }

    private fun redrawRegion() {
        val isInc = mode == LocationsInflater.Mode.INCIDENT
        val strokeColour = if (isInc) R.color.map_incident_stroke else R.color.map_news_item_stroke
        val fillColour = if (isInc) R.color.map_incident_fill else R.color.map_news_item_fill

        if (shape == Shape.ELLIPSE)
            mapArtist.add(MapLine("ellipse", ellipse.toPoints(), null, strokeColour, fillColour))

        if (shape == Shape.RECTANGLE)
            mapArtist.add(MapLine("rectangle", ellipse.toRectanglePoints(), null, strokeColour, fillColour))

        if (shape == Shape.POLYGON) {
            val c = polygonHandles.map { Point.fromLatLng(it.position)!! }
            // Repeats the first vertex so that a closed polygon draws as a ring.
            val closed = if (isClosed) c + c.first() else c
            mapArtist.add(MapLine("polygon", closed, null, strokeColour, fillColour))
        }
    }

    /**
     * Number labels: in transport mode the location at index i gets label i, so the first location
     * has no label and the next ones are 1, 2 and so on. In other modes the label is i + 1, and
     * label 1 becomes no label, giving none, 2, 3 and so on. A single point in a non-transport
     * mode uses the single icon with no label.
     */
    private fun redrawPath() {
        if (shape != Shape.PATH) return
        val completePath = path.count { it.point != null }

        path.forEachIndexed { i, location ->
            location.point?.let {
                var icon = LocationsInflater.iconForModeAndPosition(mode, i)

                var index = if (mode == LocationsInflater.Mode.TRANSPORT) i else i + 1
                if (completePath == 1 && mode != LocationsInflater.Mode.TRANSPORT) {
                    icon = LocationsInflater.iconForSingle(mode)
                    index = 0
                }

                if (!isTransport && index == 1) index = 0
                mapArtist.add(MapLocation(location, icon, if (index > 0) index else null))
            }
        }

        // The camera fits all markers only when there are at least two points.
        if (completePath > 1) mapArtist.moveToAll()
    }

    /*
    Delete location from path
     */
    private fun deleteLocation(location: Location) {
        path = dialogAddLocations.locationsInflator.locationsAfterDeleting(location, path)
        // Goes through setLocations so that the trailing placeholder and the dialog list are
        // rebuilt.
        setLocations(path)
    }

    private fun saveClicked() {
        val activity = activity as? LocationsPickActivity ?: return
        if (shape == Shape.PATH) {
            // the path is padded with placeholders, so just get the ones with points:
            activity.saveLocations(path.filter { it.point != null })
        }

        if (shape == Shape.RECTANGLE)
            // The rectangle is saved as a polygon built from toRectanglePoints without its last
            // point; the ellipse is saved in its own field, and both keep the centre's address.
            activity.saveLocations(listOf(Location(centreLocation.address, polygon = Location.Polygon(ellipse.toRectanglePoints().dropLast(1)))))

        if (shape == Shape.ELLIPSE)
            activity.saveLocations(listOf(Location(centreLocation.address, ellipse = ellipse)))

        if (shape == Shape.POLYGON) {
            // The polygon is saved from the current handle positions, whether or not it has been
            // closed.
            val c = polygonHandles.map { Point.fromLatLng(it.position)!! }
            activity.saveLocations(listOf(Location(centreLocation.address, polygon = Location.Polygon(c))))
        }
    }

    private fun updateRegionInterface() {
        // A polygon with two or fewer vertices has no centre yet, so the perimeter dialog shows a
        // hint instead of a location.
        val isRegion = !(shape == Shape.POLYGON && polygonHandles.size <= 2)
        centreMarker?.setVisible(isRegion)

        if (isRegion)
            dialogAddPerimeter.setLocation(centreLocation)
        else
            dialogAddPerimeter.setPlaceholder(getString(R.string.location_draw_hint_for_perimeter))
    }

    private fun resetPolygon() {
        // Removes the handle markers from the map before forgetting them, then reopens the polygon
        // for new vertices.
        polygonHandles.forEach { it.remove() }
        polygonHandles = emptyList()
        isClosed = false
        updateRegionInterface()
        redrawEverything()
    }


    private fun lookupAddressForPoint(point: Point) {
        // Throws when the user has no region id.
        val regionId = PersistenceServices.getInstance().user?.general?.regionId ?: throw Exception("No regionId trying to get suggested locations.")
        NetworkServices.getInstance().regionsAPI.getAddress(regionId, point).subscribeOnceUI { result ->
            result.onSuccess { loc ->
                path = path.map { if (it.samePointAs(loc)) loc else it }
                setLocations(path)
                if (centreLocation.samePointAs(loc)) {
                    centreLocation = loc
                    dialogAddPerimeter.setLocation(loc)
                }
            }
        }
    }

    private fun handleAtPoint(point: Point): Marker {
        val handleIcon =
                if (mode == LocationsInflater.Mode.INCIDENT) R.drawable.icon_handle_incident
                else R.drawable.icon_handle_news

        return mapArtist.drawMarker(point = point, resId = handleIcon)!!.apply {
            this.zIndex = 10f
            isDraggable = true
        }
    }

    /**
     * Returns false when either location has no point.
     */
    private fun Location.samePointAs(location: Location?): Boolean {
        val p = point ?: return false
        val other = location?.point ?: return false
        return p.hasLatLngOf(other.toLatLng())
    }

    /**
     * Replaces every element equal to old, not just the first one.
     */
    private fun <T> List<T>.swap(old: T, nuu: T): List<T> = map { if (it == old) nuu else it }

    private enum class Shape { PATH, RECTANGLE, ELLIPSE, POLYGON }


}
