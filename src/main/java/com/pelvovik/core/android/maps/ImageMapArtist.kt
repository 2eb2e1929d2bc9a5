/*
 * Draws domain models onto a MapImageView as markers, polylines and polygons, and remembers which
 * map items belong to which model. Each add call removes the model's earlier drawing and sets it
 * as modelBeingDrawn. It then dispatches to a draw extension, which calls the draw methods here,
 * and files the collected items under a string identifier built from the model's type and id.
 * Clicks and drags on registered items are routed back to the owning model through an
 * item-to-model map. Selection and detail are kept as lists of identifiers that the next draw
 * consults. A timer advances a phase value on the UI thread so that items registered as animated
 * get a shifting dash pattern or a pulsing alpha.
 */
package com.pelvovik.core.android.maps

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.pelvovik.core.android.R
import com.pelvovik.core.android.imagemap.Marker
import com.pelvovik.core.android.imagemap.Polygon
import com.pelvovik.core.android.imagemap.Polyline
import com.pelvovik.core.android.model.entity.Distress
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.entity.Patrol
import com.pelvovik.core.android.model.entity.PatrolDefinition
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.model.entity.Region
import com.pelvovik.core.android.model.entity.Site
import com.pelvovik.core.android.model.entity.Surface
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.entity.Trip
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.entity.Zone
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.util.addUnderlay
import com.pelvovik.core.android.util.inflateToBitmap
import com.pelvovik.core.android.util.toBitmap
import com.pelvovik.core.android.view.MapImageView
import java.util.Timer
import java.util.TimerTask

/**
 * The draw methods expect to run inside add. They append to componentItems and transform points
 * according to the model currently held in modelBeingDrawn.
 */
class ImageMapArtist(private val activity: Activity, private val map: MapImageView, private val surface: Surface) : Artist {

    /**
     * Set by add only for the span of one draw and reset to null afterwards. addClickableItem,
     * addAnimationItem, isSelected and isDetailed fall back to it when they are given no model.
     */
    override var modelBeingDrawn: Any? = null
        private set
    /**
     * Receives the owning model, not the map item, and only for items registered through
     * addClickableItem.
     */
    var onClick: (Any) -> Unit = {}
    /**
     * Receives the raw map point of a tap that did not hit a marker, polygon or polyline listener.
     */
    var onDrop: (Point) -> Unit = {}
    /**
     * The model is null when the dragged marker was never registered through addClickableItem.
     * finished is true only on drag end.
     */
    var onDrag: (Any?, Marker, finished: Boolean) -> Unit = {_, _, _ -> }

    init {
        // Listeners are wired once at construction, and all three item kinds share onItemClicked.
        map.setOnMapClickListener = ::onMapClicked
        map.setOnMarkerDragListener(object: MapImageView.OnMarkerDragListener {
            override fun onMarkerDragStart(marker: Marker) {
                marker.onItemDragged(false)
            }

            override fun onMarkerDrag(marker: Marker) {
                marker.onItemDragged(false)
            }

            override fun onMarkerDragEnd(marker: Marker) {
                marker.onItemDragged(true)
            }
        })
        map.setOnMarkerClickListener = ::onItemClicked
        map.setOnPolygonClickListener = ::onItemClicked
        map.setOnPolylineClickListener = ::onItemClicked
    }

    private fun onMapClicked(point: Point) = onDrop(point)

    private fun Marker.onItemDragged(finished: Boolean) {
        // The lookup is keyed by the marker instance, so a marker that has been removed and
        // redrawn only resolves if the new instance was registered.
        val model = mapItemsBackToModels[this]
        onDrag(model, this, finished)
    }

    /**
     * Returns true whether or not a model was found for the item.
     */
    private fun onItemClicked(mapItem: Any): Boolean {
        val model = mapItemsBackToModels[mapItem]
        if(model != null) {
            onClick(model)
        }
        return true
    }

    /**
     * These collect the items created during a single add call. They are cleared before and after
     * each draw, and copies are stored in the id maps.
     */
    private val animationItems: MutableList<Any> = mutableListOf()
    private val componentItems: MutableList<Any> = mutableListOf()
    /**
     * Keyed by map item instance. removeMapItems deletes an entry when its item is taken off the
     * map.
     */
    private val mapItemsBackToModels: MutableMap<Any, Any> = mutableMapOf()
    /**
     * Holds the latest model drawn for each identifier, so that redrawModelWithId can rebuild a
     * drawing after a selection change.
     */
    private val idToMostRecentModels: MutableMap<String, Any> = mutableMapOf()
    private val idToAnimatedMapItems: MutableMap<String, List<Any>> = mutableMapOf()
    private val idToCompleteMapItems: MutableMap<String, List<Any>> = mutableMapOf()
    /**
     * These hold identifiers produced by identifierOf and are tested with contains, so two model
     * instances with the same type and id share a flag.
     */
    private val selectedIdentifiers: MutableList<String> = mutableListOf()
    private val detailedIdentifiers: MutableList<String> = mutableListOf()
    private val animatedIdentifiers: MutableList<String> = mutableListOf()

    /**
     * Produces keys such as "zone 42". For User and Event the id comes from general, and a null
     * general yields a key ending in "null". Types without a branch fall back to toString.
     */
    private fun identifierOf(model: Any): String {
        return when(model) {
            is User -> "user ${model.general?.id}"
            is Distress -> "distress ${model.id}"
            is Zone -> "zone ${model.id}"
            is Region -> "region ${model.id}"
            is Site -> "site ${model.id}"
            is TaskItem -> "task ${model.id}"
            is MapTask -> "map-task ${model.taskItem.id}"
            is Patrol -> "patrol ${model.id}"
            is PatrolDefinition -> "patrol-def ${model.id}"
            is Trip -> "trip ${model.id}"
            is Event -> "event ${model.general?.id}"
            is MapLine -> "map-line ${model.id}"
            else -> "$model"
        }
    }

    /**
     * Ids with no stored items are ignored. Otherwise the id's whole item list is dropped and each
     * item is detached.
     */
    private fun removeMapItemsForId(id: String) {
        val removeables = idToCompleteMapItems.remove(id)
        if (removeables != null) {
            removeMapItems(removeables)
        }
    }

    /**
     * Items that are not a Marker, Polyline or Polygon are dropped from the click map but are not
     * removed from the view.
     */
    private fun removeMapItems(items: List<Any>) {
        for(item in items) {
            mapItemsBackToModels.remove(item)
            when (item) {
                is Marker -> item.remove()
                is Polyline -> item.remove()
                is Polygon -> item.remove()
            }
        }
    }

    /**
     * If no model was stored for the id, add receives null and does nothing.
     */
    private fun redrawModelWithId(id: String) {
        add(idToMostRecentModels[id])
    }

    override fun unselectAll() {
        // toList takes a copy first, because the list is cleared inside the loop. Each redraw then
        // runs with isSelected returning false for that model.
        for(id in selectedIdentifiers.toList()) {
            selectedIdentifiers.clear()
            redrawModelWithId(id)
        }
    }

    /**
     * Only clears the flags; nothing is redrawn here, so the change shows on each model's next
     * add.
     */
    override fun undetailAll() {
        detailedIdentifiers.clear()
    }

    /**
     * A selection change redraws the model immediately through add, so its draw extension sees the
     * new isSelected state.
     */
    override fun select(model: Any, how: Boolean) {
        val i = identifierOf(model)

        when (how) {
            true -> selectedIdentifiers.add(i)
            false -> selectedIdentifiers.remove(i)
        }

        add(model)
    }

    /**
     * Unlike select, this does not redraw; the flag takes effect on the model's next add.
     */
    override fun detail(model: Any, how: Boolean) {
        val i = identifierOf(model)

        when (how) {
            true -> detailedIdentifiers.add(i)
            false -> detailedIdentifiers.remove(i)
        }
    }

    override fun isSelected(model: Any?): Boolean {
        // Falls back to modelBeingDrawn, so draw extensions can call isSelected() with no argument
        // while add is running.
        return selectedIdentifiers.contains(identifierOf(model ?: modelBeingDrawn ?: "-"))
    }

    private fun isDetailed(model: Any? = null): Boolean {
        return detailedIdentifiers.contains(identifierOf(model ?: modelBeingDrawn ?: "-"))
    }

    private var timerTask: TimerTask? = null

    /**
     * Each 100 ms tick adds 0.05 to time. phase is the fractional part of time, for example 1.35 →
     * 1350 % 1000 / 1000 = 0.35, so it cycles through 0 to 0.95 every 20 ticks, about two seconds.
     */
    fun startAnimating() {
        val timer = Timer()
        val task = object: TimerTask() {
            override fun run() {
                // The tick is posted to the UI thread because TimerTask runs on the timer's own
                // thread while the map items are view state.
                activity.runOnUiThread {
                    time += 0.05
                    phase = (time * 1000) % 1000 / 1000
                    refreshAnimatedModels()
                }
            }
        }
        // Runs with no initial delay at a fixed 100 ms period.
        timer.scheduleAtFixedRate(task, 0, 100)
        timerTask = task
    }

    fun stopAnimating() {
        // Cancels the scheduled task and forgets it; a later startAnimating schedules a fresh one.
        timerTask?.cancel()
        timerTask = null
    }

    internal var time = 0.0
    internal var phase = 0.0

    /**
     * Marker alpha follows phase / 2, so it ranges from 0 to 0.475. Polygons and polylines receive
     * a new dashPattern on every tick, so the pattern shifts with phase.
     */
    internal fun refreshAnimatedModels() {
        for(id in animatedIdentifiers) {
            idToAnimatedMapItems[id]?.let {
                for (item in it) {
                    when (item) {
                        is Marker -> {
                            item.setAlpha(phase.toFloat() / 2.0f)
                            item.isVisible = true
                        }
                        is Polygon -> item.setStrokePattern(dashPattern)
                        is Polyline -> item.setPattern(dashPattern)
                    }
                }
            }
        }
    }

    /**
     * u and v are passed straight to anchor. The marker is added to componentItems so that add
     * files it under the current model's identifier.
     */
    override fun drawMarker(point: Point, resId: Int, zIndex: Float?, u: Float, v: Float): Marker {
        val newMarker = Marker()
        newMarker.position = transformCoordinates(point)
        if(zIndex != null) {
            newMarker.zIndex = zIndex
        }
        newMarker.icon = toBitmap(resId, activity.resources)
        newMarker.anchor(u, v)
        val marker = map.addMarker(newMarker)
        componentItems += marker
        return marker
    }

    /**
     * Anchors at the bottom centre when anchorBottom is set, otherwise at the centre.
     */
    override fun drawTextMarker(point: Point, resId: Int, text: String, anchorBottom: Boolean): Marker {
        val bitmap = activity.inflateToBitmap(R.layout.map_text) {
            it.findViewById<ImageView>(R.id.imageView)?.setImageResource(resId)
            it.findViewById<TextView>(R.id.textView)?.text = text
            it
        } ?: throw Exception("Could not inflate bitmap map marker.")

        val newMarker = Marker()
        newMarker.position = transformCoordinates(point)
        newMarker.icon = bitmap
        newMarker.anchor(0.5F, if (anchorBottom) 1.0F else 0.5F)
        val marker = map.addMarker(newMarker)
        componentItems += marker
        return marker
    }

    /**
     * The shadow bitmap is placed as an underlay beneath the source bitmap. A null result from
     * addUnderlay raises an exception.
     */
    override fun drawMarkerWithShadow(point: Point, resIdSrc: Int, resIdShadow: Int, zIndex: Float?, u: Float, v: Float): Marker {
        val bitmap = toBitmap(resIdSrc, activity.resources).addUnderlay(toBitmap(resIdShadow, activity.resources)) ?:
            throw Exception("Could not draw bitmap with shadow.")

        val newMarker = Marker()
        newMarker.position = transformCoordinates(point)
        if(zIndex != null) {
            newMarker.zIndex = zIndex
        }
        newMarker.icon = bitmap
        newMarker.anchor(u, v)
        val marker = map.addMarker(newMarker)
        componentItems += marker
        return marker
    }

    /**
     * Combines the text-marker inflation with the shadow underlay, so either step can throw.
     */
    override fun drawTextMarkerWithShadow(point: Point, resIdSrc: Int, resIdShadow: Int, text: String, anchorBottom: Boolean): Marker {
        val bitmapSrc = activity.inflateToBitmap(R.layout.map_text) {
            it.findViewById<ImageView>(R.id.imageView)?.setImageResource(resIdSrc)
            it.findViewById<TextView>(R.id.textView)?.text = text
            it
        } ?: throw Exception("Could not inflate bitmap map marker.")
        val bitmap = bitmapSrc.addUnderlay(toBitmap(resIdShadow, activity.resources)) ?:
            throw Exception("Could not draw bitmap with shadow.")

        val newMarker = Marker()
        newMarker.position = transformCoordinates(point)
        newMarker.icon = bitmap
        newMarker.anchor(0.5F, if (anchorBottom) 1.0F else 0.5F)
        val marker = map.addMarker(newMarker)
        componentItems += marker
        return marker
    }

    /**
     * The anchor is at the left edge and vertical centre, so the lozenge extends to the right of
     * the point.
     */
    override fun drawLozenge(point: Point, text: String, inverted: Boolean): Marker {
        val bitmap = activity.inflateToBitmap(if(inverted) R.layout.map_lozenge_inverted else R.layout.map_lozenge) {
            it.findViewById<TextView>(R.id.textView)?.text = text
            it
        } ?: throw Exception("Could not inflate bitmap map marker.")

        val newMarker = Marker()
        newMarker.position = transformCoordinates(point)
        newMarker.icon = bitmap
        newMarker.anchor(0.0F, 0.5F)
        val marker = map.addMarker(newMarker)
        componentItems += marker
        return marker
    }

    /**
     * A non-null pattern must be a FloatArray, or the cast throws. Lines are always clickable, but
     * a click only reaches onClick if the line is registered through addClickableItem.
     */
    override fun drawPolyline(points: List<Point>, resId: Int, strokeWidth: Float, pattern: Any?): Polyline {

        val newPolyline = Polyline()
        newPolyline.width = strokeWidth
        newPolyline.color = ContextCompat.getColor(activity, resId)
        newPolyline.isClickable = true
        if(pattern != null) {
            newPolyline.setPattern(pattern as FloatArray)
        }
        newPolyline.points = transformCoordinates(points)
        val polyline = map.addPolyline(newPolyline)
        componentItems += polyline
        return polyline
    }

    override fun drawLine(from: Point, to: Point, resId: Int, strokeWidth: Float, pattern: Any?): Polyline {
        return drawPolyline(listOf(from, to), resId, strokeWidth, pattern)
    }

    /**
     * With a null strokeResId the polygon keeps Polygon's default stroke colour. The fill colour
     * is always taken from fillResId.
     */
    override fun drawPolygon(points: List<Point>, strokeResId: Int?, fillResId: Int, pattern: Any?, zIndex: Float?, strokeWidth: Float): Polygon {

        val newPolygon = Polygon()
        newPolygon.strokeWidth = strokeWidth
        if(strokeResId != null) {
            newPolygon.strokeColor = ContextCompat.getColor(activity, strokeResId)
        }
        newPolygon.isClickable = true
        if(zIndex != null) {
            newPolygon.zIndex = zIndex
        }
        newPolygon.fillColor = ContextCompat.getColor(activity, fillResId)
        if(pattern != null) {
            newPolygon.setStrokePattern(pattern as FloatArray)
        }
        newPolygon.points = transformCoordinates(points)
        val polygon = map.addPolygon(newPolygon)
        componentItems += polygon
        return polygon
    }

    override fun getCustomBitmap(resId: Int, text: String) = getBitmapWithText(resId, text, activity)

    /**
     * The model defaults to modelBeingDrawn. If both are null, nothing is stored and the item
     * stays unclickable at model level.
     */
    override fun addClickableItem(mapItem: Any?, model: Any?) {
        mapItem ?: return // Item could be null.
        mapItemsBackToModels.put(mapItem, model ?: modelBeingDrawn ?: return)
    }

    /**
     * The identifier comes from modelBeingDrawn, so this has to be called while add is drawing a
     * model.
     */
    override fun addAnimationItem(mapItem: Any) {
        animationItems += mapItem
        animatedIdentifiers += identifierOf(modelBeingDrawn ?: "-")
    }

    /**
     * The four entries always sum to 2 × widthFat, while the split moves with phase. For phase
     * 0.25, head is 0.75 and fill is 0.5, giving [0, 0.5w, w, 0.5w]. For phase 0.75, head is 0.25
     * and fill is 0.5, giving [0.5w, w, 0.5w, 0].
     */
    override val dashPattern: FloatArray get() {
        val head = 1.0 - phase
        val dash = widthFat

        return if(head < 0.5) {
            val fill = 2 * head
            floatArrayOf((dash.toDouble() * (1.0 - fill)).toFloat(), dash, (fill * dash.toDouble()).toFloat(), 0.0f)
        } else {
            val fill = 2 * (head - 0.5)
            floatArrayOf(0.0f, (dash.toDouble() * (1.0 - fill)).toFloat(), dash, (fill * dash.toDouble()).toFloat())
        }
    }

    /**
     * Two entries, each widthThin.
     */
    override val dotPattern: FloatArray get()
            = floatArrayOf(widthThin, widthThin)

    /**
     * Clears only the drawn items and the click map. idToMostRecentModels, idToAnimatedMapItems
     * and the identifier lists are kept.
     */
    override fun removeAll() {
        for(list in idToCompleteMapItems.values.toList()) {
            removeMapItems(list)
        }
        idToCompleteMapItems.clear()
    }

    /**
     * Plain substring match on identifiers. "zone " matches every zone, while "zone 4" also
     * matches "zone 42". The filtered keys form a new list, so the map can change during the loop.
     */
    override fun removeItemsForIdsMatching(idPart: String) {
        for(id in idToCompleteMapItems.keys.filter { id -> id.contains(idPart) }) {
            removeMapItemsForId(id)
        }
    }

    /**
     * Drops the stored model and its animated items, then takes its drawn items off the map.
     */
    override fun remove(model: Any) {
        val id = identifierOf(model)

        idToMostRecentModels.remove(id)
        idToAnimatedMapItems.remove(id)
        idToMostRecentModels.remove(id)
        removeMapItemsForId(id)
    }

    /**
     * A List is drawn element by element, so nested lists are handled recursively and null
     * elements are skipped.
     */
    override fun add(model: Any?, lowDetail: Boolean) {
        if(model == null) {
            // Null? No thanks.
        } else if(model is List<*>) {
            for(item in model) {
                add(item, lowDetail)
            }
        } else {
            // Attempt to first remove the model.
            remove(model)

            // These will be filled by e.g. Artist.drawMarker etc. with drawables for this model.
            modelBeingDrawn = model
            // Clears leftovers so that items from any earlier draw are not filed under this model.
            animationItems.clear()
            componentItems.clear()

            // Check if this should be drawn in high detail.
            val ld = if(isDetailed(model)) {
                // A detailed model is always drawn in full detail, whatever lowDetail the caller
                // passed.
                false
            } else {
                lowDetail
            }

            // Find out what type of thing we're drawing, and forward to the extension function.
            when(model) {
                is User -> drawUser(model)
                is Distress -> drawDistress(model)
                is Zone -> drawZone(model)
                is Region -> drawRegion(model)
                is Site -> drawSite(model)
                is MapTask -> drawTask(model)
                is Trip -> drawTrip(model, ld)
                is Event -> drawEvent(model, ld)
                is Patrol -> drawPatrol(model, ld)
                is PatrolDefinition -> drawPatrolDefinition(model, ld)
                is Point -> drawPoint(model)
                is MapLocation -> drawLocation(model)
                is MapLine -> drawLine(model)
                is MapPatrolLocation -> drawPatrolLocation(model)
            }

            // Stored even for types with no draw branch, in which case the item lists are empty.
            idToMostRecentModels[identifierOf(model)] = model
            idToAnimatedMapItems.put(identifierOf(model), animationItems.toList())
            idToCompleteMapItems.put(identifierOf(model), componentItems.toList())
            // Reset so that later clicks, drags or addClickableItem calls do not attach to this
            // model.
            modelBeingDrawn = null
            animationItems.clear()
            componentItems.clear()
        }
    }

    /**
     * A model without its own surface id is treated as geo coordinates and mapped through this
     * surface's fromGeo. A model on a different surface goes through that surface's toGeo and then
     * this fromGeo. In every other case, including a zero transform, the coordinates pass through
     * unchanged.
     */
    override fun transformCoordinates(point: Point): Point {
        val fromGeo = surface.fromGeo
        val id = surface.id
        var u = point.toU()
        var v = point.toV()
        // The other surface is looked up through TaskManager only when the model being drawn
        // reports a surface id.
        val modelSurfaceId = surfaceIdFromModelBeingDrawn
        val toGeo = if (modelSurfaceId != null) {
            TaskManager.getInstance().getMapWithId(modelSurfaceId)?.toGeo
        } else {
            null
        }

        // Geo coordinates map straight onto this surface; coordinates on another
        // surface are first taken to geo coordinates via that surface.
        if (modelSurfaceId == null && fromGeo != null && !fromGeo.isZero()) {
            val x = fromGeo.x(u, v)
            v = fromGeo.y(u, v)
            u = x
        } else if (id != null && modelSurfaceId != null && id != modelSurfaceId
                && fromGeo != null && !fromGeo.isZero() && toGeo != null && !toGeo.isZero()) {
            val x = toGeo.x(u, v)
            val y = toGeo.y(u, v)
            u = fromGeo.x(x, y)
            v = fromGeo.y(x, y)
        }
        // The result is built as Point(v, u), with v in the first constructor slot.
        return Point(v, u)
    }

    override fun moveTo(model: Any, zoom: Boolean, animate: Boolean) {
    }
}
