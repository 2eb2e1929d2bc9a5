/*
 * Draws app models on a Google map as markers, lines, polygons and circles, keeps a record of
 * which map items belong to which model, and moves the camera to fit them. Each add() call clears
 * the model's old items, sets modelBeingDrawn and dispatches to a type-specific draw function.
 * That function calls the draw primitives below, which collect items in componentItems and
 * animationItems; add() then stores those lists under the model's identifier. Map clicks and drags
 * are looked up in mapItemsBackToModels and passed to the onClick, onDrop and onDrag hooks. A
 * Timer advances phase so the registered animated items can be restyled on the UI thread.
 */
package com.pelvovik.core.android.maps

import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PatternItem
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Distress
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.entity.Patrol
import com.pelvovik.core.android.model.entity.PatrolDefinition
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.model.entity.Region
import com.pelvovik.core.android.model.entity.Site
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.entity.Trip
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.entity.Zone
import com.pelvovik.core.android.service.LocationManager
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.util.addUnderlay
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.inflateToBitmap
import com.pelvovik.core.android.util.toBitmap
import com.pelvovik.core.android.util.toLatLngs
import java.util.Timer
import java.util.TimerTask

class MapArtist(private val mapBaseFragment: MapBaseFragment, private val map: GoogleMap): Artist {
    /**
     * The !! throws if the fragment has no activity when this artist is built, so it must be built
     * while the fragment is attached.
     */
    private val activity: FragmentActivity = mapBaseFragment.activity!!
    /**
     * Non-null only while add() is dispatching one model, so the draw primitives,
     * addClickableItem, addAnimationItem and isSelected can tell which model they are working for.
     */
    override var modelBeingDrawn :Any? = null
        private set

    /**
     * Identifiers from identifierOf, not models, so a newer copy of the same entity stays selected
     * across redraws.
     */
    private val selectedIdentifiers = mutableListOf<String>()
    /**
     * Detailed identifiers make add() draw the model at full detail even when lowDetail is
     * requested.
     */
    private val detailedIdentifiers = mutableListOf<String>()
    /**
     * Identifiers whose items refreshAnimatedModels restyles on each timer tick; filled by
     * addAnimationItem.
     */
    private val animatedIdentifiers = mutableListOf<String>()

    /**
     * Scratch lists used only during one add() call; they are cleared before and after each model
     * is drawn.
     */
    private val animationItems = mutableListOf<Any>()
    private val componentItems = mutableListOf<Any>()

    /**
     * Reverse lookup from a drawn map item to the model it belongs to, used to route clicks and
     * drags back to models.
     */
    private val mapItemsBackToModels = mutableMapOf<Any, Any>()
    /**
     * The last model drawn under each identifier, so unselectAll can redraw it without the caller
     * passing it again.
     */
    private val idToMostRecentModels = mutableMapOf<String, Any>()
    /**
     * Animated items are also held in idToCompleteMapItems; this map only marks which of them the
     * timer restyles.
     */
    private val idToAnimatedMapItems = mutableMapOf<String, List<Any>>()
    /**
     * Every map item drawn for an identifier; used for removal, bounds, camera moves and
     * clickability.
     */
    private val idToCompleteMapItems = mutableMapOf<String, List<Any>>()
    /**
     * Set by setAutoCentre and cleared only once recenter finds a location.
     */
    private var needsAutoCentre = false
    
    // animation
    var phase = 0.0
    /**
     * Seconds of animation time, advanced by 0.05 per tick; phase is its fractional part.
     */
    var time = 0.0
    private var timerTask :TimerTask? = null
    private var timer :Timer? = null

    //external hook functions
    var onClick: (Any) -> Unit = {}
    /**
     * Called with the tapped position when the map is clicked anywhere not covered by a clickable
     * item.
     */
    var onDrop: (Point) -> Unit = {}
    /**
     * Receives the dragged marker's model (null if it has none), the marker, and whether the drag
     * has ended.
     */
    var onDrag: (Any?, Marker, Boolean) -> Unit = { _, _, _ -> }

    /**
     * Registers all listeners on the map as soon as the artist exists, so this object owns the
     * map's click and drag handling.
     */
    init {
        map.setOnMapClickListener(this::onMapClicked)

        map.setOnMarkerDragListener(object: GoogleMap.OnMarkerDragListener {
            override fun onMarkerDragStart(marker: Marker) { onItemDragged(marker, false) }
            override fun onMarkerDrag(marker: Marker) { onItemDragged(marker, false) }
            // Only the end of the drag passes true, so onDrag can commit on finish and only
            // preview during start and move.
            override fun onMarkerDragEnd(marker: Marker) { onItemDragged(marker, true) }
        })

        // One handler serves markers, polygons, polylines and circles, because each lookup goes
        // through mapItemsBackToModels.
        map.setOnMarkerClickListener(this::onItemClicked)
        map.setOnPolygonClickListener(this::onItemClicked)
        map.setOnPolylineClickListener(this::onItemClicked)
        map.setOnCircleClickListener(this::onItemClicked)
    }

    /** MAP CLICK HANDLERS **********************************************************************/

    fun clickable(model: Any, how: Boolean) {
        // Models with no drawn items are ignored; markers in the list are left unchanged by
        // makeClickable.
        val relatedItems = idToCompleteMapItems[identifierOf(model)] ?: return
        makeClickable(how, relatedItems)
    }

    private fun makeClickable(how: Boolean, these: List<Any>) {
        for (item in these) {
            when (item) {
                is Polyline -> item.isClickable = how
                is Polygon -> item.isClickable = how
                is Circle -> item.isClickable = how
                else -> { }
            }
        }
    }

    private fun onMapClicked(latLng: LatLng) {
        onDrop(Point.fromLatLng(latLng))
    }

    /**
     * A marker drawn without addClickableItem has no entry here, so onDrag then receives null as
     * the model.
     */
    private fun onItemDragged(marker: Marker, finished: Boolean) {
        val model = mapItemsBackToModels[marker]
        onDrag(model, marker, finished)
    }

    /**
     * Always returns true so the map treats the click as handled; for markers this stops the
     * default camera move and info window.
     */
    private fun onItemClicked(item: Any): Boolean {
        val relatedModel = mapItemsBackToModels[item]
        if (relatedModel != null) onClick(relatedModel)
        return true
    }

    /** MAP TOOLS *******************************************************************************/

    private fun latLngBoundsForIds(identifiers: List<String>): LatLngBounds {
        // Merges the corner points of each identifier's bounds; an identifier with no positioned
        // items makes latLngBoundsForId throw IllegalStateException, which callers catch.
        val builder = LatLngBounds.Builder()
        for (identifier in identifiers) {
            val b = latLngBoundsForId(identifier)
            builder.include(b.southwest)
                ?.include(b.northeast)
        }
        return builder.build()
    }


    /**
     * Markers and circles add only one point each (a circle's centre, not its radius); an empty
     * builder makes build() throw IllegalStateException.
     */
    private fun latLngBoundsForId(identifier: String): LatLngBounds {
        val mapItems = idToCompleteMapItems[identifier]
        val builder = LatLngBounds.Builder()

        if (mapItems != null) {
            for (item in mapItems) {
                when (item) {
                    is Marker -> builder.include(item.position)
                    is Polyline -> for (p in item.points) builder.include(p)
                    is Polygon -> for (p in item.points) builder.include(p)
                    is Circle -> builder.include(item.center)
                    else -> {
                    }
                }
            }
        }
        return builder.build()
    }

    private fun paddedBounds(llb: LatLngBounds): LatLngBounds {
        // A span under 0.002 degrees of latitude is widened by 0.001 north and south, so a single
        // marker at 51.5 becomes 51.499 to 51.501 and a bounds fit does not zoom in as far as
        // possible.
        return if (llb.northeast.latitude - llb.southwest.latitude < 0.002) {
            llb.including(LatLng(llb.northeast.latitude + 0.001, llb.northeast.longitude))
                .including(LatLng(llb.southwest.latitude - 0.001, llb.southwest.longitude))
        } else {
            llb
        }
    }

    private fun latLngBoundsOf(model: Any): LatLngBounds {
        val identifier = identifierOf(model)
        return latLngBoundsForId(identifier)
    }

    /**
     * Points are placed directly, null entries are skipped, and other models use their drawn
     * items, so a list that mixes both can be framed together.
     */
    private fun latLngBoundsOfList(mixed: List<Any?>): LatLngBounds {
        val builder = LatLngBounds.Builder()
        for (any in mixed.filterNotNull()) {
            if (any is Point) {
                builder.include(any.toLatLng())
            } else {
                val bounds = latLngBoundsOf(any)
                builder.include(bounds.southwest).include(bounds.northeast)
            }
        }
        return builder.build()
    }

    /**
     * Same per-item rules as latLngBoundsForId, applied across every identifier at once.
     */
    private fun latLngBoundsOfEverything(): LatLngBounds {
        val relatedMapItems = mutableListOf<Any>()
        for (identifier in idToCompleteMapItems.keys) {
            idToCompleteMapItems[identifier]?.let { relatedMapItems.addAll(it) }
        }

        val builder = LatLngBounds.Builder()
        for (item in relatedMapItems) {
            when (item) {
                is Marker -> builder.include(item.position)
                is Polyline -> for (p in item.points) builder.include(p)
                is Polygon -> for (p in item.points) builder.include(p)
                is Circle -> builder.include(item.center)
                else -> {}
            }
        }
        return builder.build()
    }

    fun constrainCameraToItems() {
        val identifiers = idToCompleteMapItems.keys.toList()
        // If there are no items, or any identifier has no items, the exception is swallowed and
        // the camera is left unconstrained.
        try { map.setLatLngBoundsForCameraTarget(latLngBoundsForIds(identifiers)) } catch (e: IllegalStateException) { }
    }

    /**
     * Keeps the current zoom and sets a tilt of 60 with the point's bearing, or 0 when it has
     * none; the move is deferred through activity.after(200), inside the fragment's padding calls.
     */
    fun lookFrom(point: Point) {
        activity.after(200) {
            mapBaseFragment.setMapPadding()
            val b = CameraPosition.Builder()
            b.target(point.toLatLng())
            b.tilt(60f)
            b.zoom(map.cameraPosition.zoom)
            b.bearing(point.bearing?.toFloat() ?: 0f)
            map.animateCamera(CameraUpdateFactory.newCameraPosition(b.build()))
            mapBaseFragment.resetMapPadding()
        }
    }

    /**
     * The request waits until recenterIfNeeded runs and a location is available.
     */
    fun setAutoCentre() {
        needsAutoCentre = true
    }

    fun recenter(animated: Boolean = true) {
        // Without a known location this returns early and leaves needsAutoCentre set, so a later
        // recenterIfNeeded tries again.
        val myPoint = LocationManager.getInstance().myPoint ?: return
        moveToLatLng(myPoint.toLatLng(), animated)
        needsAutoCentre = false
    }

    /**
     * Moves without animation, at the fixed zoom of 15 used by moveToLatLng.
     */
    fun recenterIfNeeded() {
        if (needsAutoCentre) recenter(false)
    }

    override fun moveTo(model: Any, zoom: Boolean, animate: Boolean) {
        // An empty bounds, such as for a model that is not drawn, throws from build() and is
        // ignored, so the camera stays put.
        try { moveToLatLngBounds(latLngBoundsOf(model), zoom, animate) } catch (e: IllegalStateException) { }
    }

    fun moveToList(listOfAnys: List<Any?>, zoom: Boolean = true, animate: Boolean = true) {
        try { moveToLatLngBounds(latLngBoundsOfList(listOfAnys), zoom, animate) } catch (e: IllegalStateException) { }
    }

    fun moveToAll(zoom: Boolean = true, animate: Boolean = true) {
        try { moveToLatLngBounds(latLngBoundsOfEverything(), zoom, animate) } catch (e: IllegalStateException) { }
    }

    private fun moveToLatLng(latlng: LatLng, animate: Boolean) {
        activity.after(200) {
            mapBaseFragment.setMapPadding()
            if (animate) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15f))
            } else {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15f))
            }
            mapBaseFragment.resetMapPadding()
        }
    }

    /**
     * With zoom false only the centre of the padded bounds is used and the zoom stays the same;
     * with zoom true the camera fits the bounds with a 30 pixel margin.
     */
    private fun moveToLatLngBounds(llb: LatLngBounds, zoom: Boolean = true, animate: Boolean = true) {
        try {
            val llb2 = paddedBounds(llb)
            if (!zoom) {
                activity.after(200) {
                    mapBaseFragment.setMapPadding()
                    if (animate) {
                        map.animateCamera(CameraUpdateFactory.newLatLng(llb2.center))
                    } else {
                        map.moveCamera(CameraUpdateFactory.newLatLng(llb2.center))
                    }
                    mapBaseFragment.resetMapPadding()
                }
            } else {
                activity.after(200) {
                    mapBaseFragment.setMapPadding()

                    try {
                        if (animate) {
                            // newLatLngBounds throws if the map has not yet been laid out, so this
                            // inner catch keeps the padding reset below from being skipped.
                            map.animateCamera(CameraUpdateFactory.newLatLngBounds(llb2, 30))
                        } else {
                            map.moveCamera(CameraUpdateFactory.newLatLngBounds(llb2, 30))
                        }
                    } catch (e :Exception) {
                    }
                    mapBaseFragment.resetMapPadding()
                }
            }
        } catch (e: IllegalStateException) { }
    }

    /** SELECTION *******************************************************************************/

    private fun redrawModelWithId(identifier: String) {
        // Re-adding the stored model re-runs its draw function, so style that depends on
        // isSelected is rebuilt.
        val mostRecentModelVersion = idToMostRecentModels[identifier]
        add(mostRecentModelVersion)
    }

    /**
     * The list is copied and cleared before the redraws, so isSelected already returns false while
     * each model is redrawn.
     */
    override fun unselectAll() {
        val recentlySelected = selectedIdentifiers.toList()
        selectedIdentifiers.clear()
        for (id in recentlySelected) {
            redrawModelWithId(id)
        }
    }

    /**
     * Only clears the set; nothing is redrawn until each model is added again.
     */
    override fun undetailAll() {
        detailedIdentifiers.clear()
    }

    /**
     * Redraws straight away so the new selection state shows; the identifier survives the remove()
     * inside add().
     */
    override fun select(model: Any, how: Boolean) {
        val identifier = identifierOf(model)
        if (how) selectedIdentifiers.add(identifier) else selectedIdentifiers.remove(identifier)
        add(model)
    }

    /**
     * Unlike select, this does not redraw; the change takes effect on the model's next add().
     */
    override fun detail(model: Any, how: Boolean) {
        val identifier = identifierOf(model)
        if (how) detailedIdentifiers.add(identifier) else detailedIdentifiers.remove(identifier)
    }

    override fun isSelected(model: Any?): Boolean {
        // With no argument it tests the model being drawn; outside add() it falls back to the
        // identifier "-".
        val modelBeingTested = model ?: modelBeingDrawn ?: "-"
        return selectedIdentifiers.contains(identifierOf(modelBeingTested))
    }

    private fun isDetailed(model: Any? = null): Boolean {
        val modelBeingTested = model ?: modelBeingDrawn ?: "-"
        return detailedIdentifiers.contains(identifierOf(modelBeingTested))
    }

    /** ANIMATION *******************************************************************************/

    fun startAnimating() {
        // Stopping first makes sure only one timer drives the animation.
        stopAnimating()
        val timer = Timer()
        val timerTask = object: TimerTask() {
            override fun run() {
                // Timer runs its task on a background thread, so time, phase and map items are
                // updated on the UI thread, as map objects require.
                activity.runOnUiThread {
                    time += 0.050
                    // This is (1000 * time) % 1000 / 1000, the fractional part of time in the
                    // range [0, 1); time 1.35 gives 1350 % 1000 = 350 and phase 0.35, so one cycle
                    // takes 20 ticks.
                    phase = 1000.0 * time % 1000.0 / 1000.0
                    refreshAnimatedModels()
                }
            }
        }

        // Starts at once and repeats every 50 milliseconds, matching the 0.05 added to time.
        timer.scheduleAtFixedRate(timerTask, 0, 50)
        this.timerTask = timerTask
        this.timer = timer
    }

    /**
     * Safe to call when not animating, because both fields are null-checked.
     */
    fun stopAnimating() {
        timerTask?.cancel()
        timerTask = null
        timer?.cancel()
        timer = null
    }

    /**
     * Only items stored in idToAnimatedMapItems change; the other items of an animated model keep
     * their style.
     */
    internal fun refreshAnimatedModels() {
        for (identifier in animatedIdentifiers) {
            val animatedMapItems = idToAnimatedMapItems[identifier] ?: continue

            for (item in animatedMapItems) {
                when (item) {
                    is Marker -> {
                        // Alpha rises from 0 towards 0.5 across each cycle and then drops back to
                        // 0.
                        item.alpha = phase.toFloat() / 2f
                        item.isVisible = true
                    }
                    is Polygon -> item.strokePattern = dashPattern
                    is Polyline -> item.pattern = dashPattern
                    else -> { }
                }
            }
        }
    }

    /** identifierOf TOOLS **********************************************************************/

    private fun identifierOf(model: Any) :String {
        // The type prefix keeps equal ids of different types apart; User and Event use
        // general?.id, so a missing id becomes the text null, and unknown types fall back to
        // toString().
        return when (model) {
            is User -> "user " + model.general?.id
            is Distress -> "distress " + model.id
            is Zone -> "zone " + model.id
            is Region -> "region " + model.id
            is Site -> "site " + model.id
            is TaskItem -> "task " + model.id
            is MapTask -> "map-task " + model.taskItem.id
            is Patrol -> "patrol " + model.id
            is PatrolDefinition -> "patrol-def " + model.id
            is Trip -> "trip " + model.id
            is Event -> "event " + model.general?.id
            is MapLine -> "map-line " + model.id
            else -> model.toString()
        }
    }

    /** DRAWING *********************************************************************************/

    private fun removeMapItemsForId(identifier: String) {
        // Only the map items and reverse lookups go; recent-model and animation entries are
        // cleared separately in remove().
        val relatedItems = idToCompleteMapItems.remove(identifier)
        if (relatedItems != null) {
            removeMapItems(relatedItems)
        }
    }

    private fun removeMapItems(items: List<Any>) {
        for (item in items) {
            // The reverse lookup is dropped first so a click on a removed item can no longer reach
            // its model.
            mapItemsBackToModels.remove(item)
            when (item) {
                is Marker -> item.remove()
                is Polyline -> item.remove()
                is Polygon -> item.remove()
                is Circle -> item.remove()
                else -> { }
            }
        }
    }

    /**
     * With no explicit target the item is linked to the model being drawn; with neither, or with a
     * null item, nothing is recorded.
     */
    override fun addClickableItem(from: Any?, to: Any?) {
        if (from == null) return
        val origin = to ?: modelBeingDrawn ?: return
        mapItemsBackToModels[from] = origin
    }

    override fun addAnimationItem(any: Any) {
        animationItems.add(any)
        // Outside add() the item is recorded under the identifier "-".
        animatedIdentifiers.add(identifierOf(modelBeingDrawn ?: "-"))
    }

    /**
     * The point goes through transformCoordinates first; the marker is recorded in componentItems
     * so add() files it under the current model, and it is returned so callers can pass it to
     * addClickableItem or addAnimationItem.
     */
    override fun drawMarker(point: Point, resId: Int, zIndex: Float?, u: Float, v: Float): Marker {
        val markerOptions = MarkerOptions()
        markerOptions.position(transformCoordinates(point).toLatLng())
        zIndex?.let { markerOptions.zIndex(it) }
        markerOptions.icon(BitmapDescriptorFactory.fromResource(resId))
        markerOptions.anchor(u, v)
        val marker = map.addMarker(markerOptions)!!
        componentItems.add(marker)
        return marker
    }

    override fun drawMarkerWithShadow(point: Point, resIdSrc: Int, resIdShadow: Int, zIndex: Float?, u: Float, v: Float): Marker {
        val resources = activity.resources
        val src = toBitmap(resIdSrc, resources)
        val shadow = toBitmap(resIdShadow, resources)
        // Both resources are turned into bitmaps and the shadow is placed under the icon; if
        // addUnderlay returns null this throws instead of adding a marker without an icon.
        val bitmap = src.addUnderlay(shadow) ?: throw Exception("Could not draw bitmap with shadow.")

        val markerOptions = MarkerOptions()
        markerOptions.position(transformCoordinates(point).toLatLng())
        zIndex?.let { markerOptions.zIndex(it) }
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
        markerOptions.anchor(u, v)
        val marker = map.addMarker(markerOptions)!!
        componentItems.add(marker)
        return marker
    }

    override fun drawPolyline(points: List<Point>, resId: Int, strokeWidth: Float, pattern: Any?): Polyline {
        // A pattern that is not a List is ignored, and entries that are not PatternItem are
        // dropped by filterIsInstance.
        val patternItems = pattern as? List<*>
        val polylineOptions = PolylineOptions()
        polylineOptions.width(strokeWidth)
        polylineOptions.color(ContextCompat.getColor(activity, resId))
        polylineOptions.clickable(true)
        // Polylines are drawn clickable by default; clickable(model, false) can turn this off
        // later.
        if (patternItems != null) polylineOptions.pattern(patternItems.filterIsInstance<PatternItem>())
        polylineOptions.addAll(transformCoordinates(points).toLatLngs())
        val polyline = map.addPolyline(polylineOptions)
        componentItems.add(polyline)
        return polyline
    }

    override fun drawLine(s: Point, f: Point, resId: Int, strokeWidth: Float, pattern: Any?): Polyline {
        return drawPolyline(listOf(s, f), resId, strokeWidth, pattern)
    }

    /**
     * Stroke colour is only set when a resource is given; the fill colour is always required.
     */
    override fun drawPolygon(points: List<Point>, strokeResId: Int?, fillResId: Int, pattern: Any?,
                             zIndex: Float?, strokeWidth: Float): Polygon
    {
        val patternItems = pattern as? List<*>
        val polygonOptions = PolygonOptions()
        polygonOptions.strokeWidth(strokeWidth)
        strokeResId?.let { polygonOptions.strokeColor(ContextCompat.getColor(activity, it)) }
        polygonOptions.clickable(true)
        zIndex?.let { polygonOptions.zIndex(it) }
        polygonOptions.fillColor(ContextCompat.getColor(activity, fillResId))
        if (patternItems != null) polygonOptions.strokePattern(patternItems.filterIsInstance<PatternItem>())
        polygonOptions.addAll(transformCoordinates(points).toLatLngs())
        val polygon = map.addPolygon(polygonOptions)
        componentItems.add(polygon)
        return polygon
    }

    override fun drawTextMarker(point: Point, resId: Int, text: String, anchorBottom: Boolean): Marker {
        val bitmap = activity.inflateToBitmap(R.layout.map_text) {
            val imageView = it.findViewById<ImageView>(R.id.imageView)
            imageView?.setImageResource(resId)

            val textView = it.findViewById<TextView>(R.id.textView)
            textView?.text = text

            it
        } ?: throw Exception("Could not inflate bitmap map marker.")

        val markerOptions = MarkerOptions()
        markerOptions.position(transformCoordinates(point).toLatLng())
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
        // Horizontally centred; anchorBottom puts the bottom edge on the point, otherwise the
        // bitmap's centre sits on it.
        markerOptions.anchor(0.5f, if (anchorBottom) 1f else 0.5f)


        val marker = map.addMarker(markerOptions)!!
        componentItems.add(marker)
        return marker
    }

    /**
     * The inflated icon and text become one bitmap, then the shadow is placed under that bitmap.
     */
    override fun drawTextMarkerWithShadow(point: Point, resIdSrc: Int, resIdShadow: Int, text: String, anchorBottom: Boolean): Marker {
        val bitmap = activity.inflateToBitmap(R.layout.map_text) {
            val imageView = it.findViewById<ImageView>(R.id.imageView)
            imageView?.setImageResource(resIdSrc)

            val textView = it.findViewById<TextView>(R.id.textView)
            textView?.text = text

            it
        } ?: throw Exception("Could not inflate bitmap map marker.")

        val resources = activity.resources
        val shadow = toBitmap(resIdShadow, resources)
        val bitmapWithShadow = bitmap.addUnderlay(shadow) ?: throw Exception("Could not draw bitmap with shadow.")

        val markerOptions = MarkerOptions()
        markerOptions.position(transformCoordinates(point).toLatLng())
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmapWithShadow))
        markerOptions.anchor(0.5f, if (anchorBottom) 1f else 0.5f)


        val marker = map.addMarker(markerOptions)!!
        componentItems.add(marker)
        return marker
    }

    override fun drawLozenge(point: Point, text: String, inverted: Boolean): Marker {
        val layout = if (inverted) R.layout.map_lozenge_inverted else R.layout.map_lozenge
        val bitmap = activity.inflateToBitmap(layout) {
            val textView = it.findViewById<TextView>(R.id.textView)
            textView?.text = text
            it
        } ?: throw Exception("Could not inflate bitmap map marker.")

        val markerOptions = MarkerOptions()
        markerOptions.position(transformCoordinates(point).toLatLng())
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
        // Anchored at the left edge, vertically centred, so the lozenge extends to the right of
        // the point.
        markerOptions.anchor(0f, 0.5f)


        val marker = map.addMarker(markerOptions)!!
        componentItems.add(marker)
        return marker
    }

    override fun getCustomBitmap(resId: Int, text: String): Bitmap {
        return getBitmapWithText(resId, text, activity)
    }

    /**
     * Reads phase on each call, so refreshAnimatedModels gets a new offset on every tick.
     */
    override val dashPattern: List<PatternItem> get() {
        val rev = 1.0 - this.phase
        val widthFat = widthFat

        // The pattern always spans 2 × widthFat and only its offset changes; phase 0.75 gives rev
        // 0.25, f 0.5 and Dash 0.5w, Gap w, Dash 0.5w, while phase 0.2 gives rev 0.8, f 0.6 and
        // Gap 0.4w, Dash w, Gap 0.6w.
        return if (rev < 0.5) {
            val f = 2 * rev
            listOf(Dash((widthFat * (1 - f)).toFloat()), Gap(widthFat), Dash((f * widthFat).toFloat()))
        } else {
            val f = 2 * (rev - 0.5)
            listOf(Gap((widthFat * (1 - f)).toFloat()), Dash(widthFat), Gap((f * widthFat).toFloat()))
        }
    }

    /**
     * Equal dash and gap lengths of widthThin, with no animation.
     */
    override val dotPattern: List<PatternItem> get() {
        return listOf(Dash(widthThin), Gap(widthThin))
    }

    /**
     * Iterates over a copy of the values so the map can be cleared afterwards.
     */
    override fun removeAll() {
        for (mapItems in idToCompleteMapItems.values.toList()) {
            removeMapItems(mapItems)
        }
        idToCompleteMapItems.clear()
    }

    override fun removeItemsForIdsMatching(substring: String) {
        val matching = mutableListOf<String>()
        // Matches are collected before any removal, because removing keys while looping over
        // keySet would throw ConcurrentModificationException; a substring of patrol matches both
        // patrol 5 and patrol-def 3.
        for (id in idToCompleteMapItems.keys) if (id.contains(substring)) matching.add(id)

        for (id in matching) { removeMapItemsForId(id) }
    }

    /**
     * Selection and detail identifiers are kept, so a model redrawn by add() keeps its selected
     * and detailed state.
     */
    override fun remove(model: Any) {
        val identifier = identifierOf(model)
        idToMostRecentModels.remove(identifier)
        idToAnimatedMapItems.remove(identifier)

        idToMostRecentModels.remove(identifier)
        removeMapItemsForId(identifier)
    }

    /**
     * Lists are flattened recursively and nulls are ignored, so a list holding both models and
     * nulls can be passed.
     */
    override fun add(model: Any?, lowDetail: Boolean) {
        if (model == null) return
        if (model is List<*>) {
            for (item in model) add(item, lowDetail)
            return
        }

        // Removing first makes add() a replace: the model's previous items leave the map before
        // new ones are drawn.
        remove(model)
        modelBeingDrawn = model
        animationItems.clear()
        componentItems.clear()

        // A detailed model is always drawn at full detail, whatever lowDetail is.
        val simpleLowDetail = if (isDetailed(model)) false else lowDetail

        if (model is User) drawUser(model)                                    // user
        else if (model is Distress) drawDistress(model)                       // distress
        else if (model is Zone) drawZone(model)                               // zone
        else if (model is Region) drawRegion(model)                           // region
        else if (model is Site) drawSite(model)                               // site
        else if (model is MapTask) drawTask(model)                            // task
        else if (model is Trip) drawTrip(model, simpleLowDetail)
        else if (model is Event) drawEvent(model, simpleLowDetail)
        else if (model is Patrol) drawPatrol(model, simpleLowDetail)          // patrol
        else if (model is PatrolDefinition) drawPatrolDefinition(model, simpleLowDetail)      // patrol
        else if (model is Point) drawPoint(model)                             // generic point
        else if (model is MapLocation) drawLocation(model)
        else if (model is MapLine) drawLine(model)
        else if (model is MapPatrolLocation) drawPatrolLocation(model)

        // Entries are stored even for types with no draw branch, which then get empty item lists.
        idToMostRecentModels[identifierOf(model)] = model
        idToAnimatedMapItems[identifierOf(model)] = animationItems.toList()
        idToCompleteMapItems[identifierOf(model)] = componentItems.toList()

        // Cleared so draw primitives called outside add() are not filed under this model.
        modelBeingDrawn = null
        animationItems.clear()
        componentItems.clear()
    }

    /**
     * Every draw primitive routes its points through here, so it sees the model being drawn.
     */
    override fun transformCoordinates(point: Point): Point {
        val pointU = point.toU()
        val pointV = point.toV()

        // If we don't have a surface identifier, return the point untransformed
        val mapId = surfaceIdFromModelBeingDrawn
        // Both branches build the result with the V value first and the U value second.
        if (mapId == null || mapId == "UNSET") {
            return Point(pointV, pointU)
        }

        // Else return transformed point
        val map = TaskManager.getInstance().getMapWithId(mapId)

        // The local map is the TaskManager result and shadows the GoogleMap property; a missing
        // map or missing toGeo throws, which aborts drawing of the current model.
        val toGeo = map?.toGeo ?: throw Exception("toGeo is null.")

        // Both output coordinates come from the same (U, V) input pair, so neither one depends on
        // the other's result.
        val newU = toGeo.x(pointU, pointV)
        val newV = toGeo.y(pointU, pointV)

        return Point(newV, newU)
    }
}
