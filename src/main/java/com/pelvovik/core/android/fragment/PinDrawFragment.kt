/*
 * Lets the user place points on an image map and keeps them in a list that is redrawn as markers,
 * a polyline or a polygon, depending on the chosen shape. Each change, whether a map click that
 * appends a point or a marker drag, goes through setLocations. setLocations stores the list,
 * passes it to saveAction and then rebuilds the map from scratch. Only markers are recorded in
 * mapItemsBackToModels, which is how a dragged marker is traced back to its stored point.
 */
package com.pelvovik.core.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.pelvovik.core.android.R
import com.pelvovik.core.android.imagemap.Marker
import com.pelvovik.core.android.imagemap.Polygon
import com.pelvovik.core.android.imagemap.Polyline
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.util.swap
import com.pelvovik.core.android.util.toBitmap
import com.pelvovik.core.android.view.MapImageView
import kotlinx.android.synthetic.main.fragment_pin_draw.*

class PinDrawFragment : SRBaseFragment() {

    // Receives the full point list on every setLocations call, including calls made by the host.
    var saveAction: (points: List<Point>) -> Unit = {}

    private var points: List<Point> = listOf()

    // Maps each marker returned by addMarker to the Point it was drawn from; it is rebuilt on
    // every redraw and stays empty in polyline and polygon modes.
    private var mapItemsBackToModels: MutableMap<Any, Any> = mutableMapOf()

    private enum class Shape{MARKER, POLYLINE, POLYGON}

    private var shape = Shape.MARKER

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pin_draw, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each click appends a point at the end of the list, which sets the vertex order for
        // polylines and polygons.
        mapPinView.setOnMapClickListener = {
            onMapClicked(it)
        }

        mapPinView.setOnMarkerDragListener(object : MapImageView.OnMarkerDragListener{
            override fun onMarkerDragStart(marker: Marker) {
                onItemDragged(marker)
            }

            override fun onMarkerDrag(marker: Marker) {
                onItemDragged(marker)
            }

            override fun onMarkerDragEnd(marker: Marker) {
                onItemDragged(marker)
            }
        })
     }

    private fun onMapClicked(point: Point) {
        setLocations(points + point)
    }

    // Runs for the start, the move and the end of a drag, and each call removes the marker and
    // redraws the whole map. A marker with no recorded point is only removed.
    private fun onItemDragged(marker: Marker) {
        marker.remove()
        (mapItemsBackToModels[marker])?.let {
            dragIt(it, marker)
        }
    }

    private fun dragIt(oldMarker: Any?, newMarker: Marker) {
        val oldMarkerPosition = oldMarker as Point
        // The original point and the marker's current position are passed to swap, and the
        // resulting list replaces the points.
        setLocations(points.swap(oldMarkerPosition, (newMarker.position)) )
    }

    // saveAction runs before the redraw, so the callback sees the new list even if drawing then
    // fails.
    fun setLocations(points: List<Point>) {
        this.points = points
        saveLocations()
        redrawLocations()
    }

    // Unrecognized strings leave the shape unchanged, and the map keeps its current drawing until
    // the next setLocations call.
    fun setShape(shape: String) {
        when(shape) {
            "marker" -> this.shape = Shape.MARKER
            "polygon" -> this.shape = Shape.POLYGON
            "polyline" -> this.shape = Shape.POLYLINE
        }

    }

    private fun redrawLocations() {
        // Everything is cleared first because the shape may have changed since the last draw.
        mapPinView.removeAll()
        mapItemsBackToModels.clear()
        if(shape == Shape.MARKER) {
            drawMarkers(points)
        }

        if(shape == Shape.POLYLINE) {
            drawPolyline(points)
        }

        if(shape == Shape.POLYGON) {
            drawPolygon(points)
        }
    }

     private fun drawMarkers(points: List<Point>) {
        points.forEach {
            val marker = Marker().also {
                        newMarker ->
                newMarker.position = Point(it.latitude, it.longitude)
                newMarker.icon = toBitmap(R.drawable.icon_cleaning_task, resources)
                // Anchoring at (0.5, 1) puts the icon's bottom centre on the point.
                newMarker.anchor(0.5f, 1f)
                newMarker.isDraggable = true
            }

            // Entries are added here; redrawLocations clears them before each redraw.
            mapItemsBackToModels.put(mapPinView.addMarker(marker), it)
        }
    }

     // The polyline is not added to mapItemsBackToModels, so drags never map back to its points.
     private fun drawPolyline(points: List<Point>) {
        val polyline = Polyline().also {
            it.points = points
            it.width = 10f
            it.color = ContextCompat.getColor(requireActivity(), R.color.map_news_item_stroke)
        }
        mapPinView.addPolyline(polyline)
    }

     private fun drawPolygon(points: List<Point>) {
        val polygon = Polygon().also {
            it.points = points
            it.strokeWidth = 10f
            it.strokeColor = ContextCompat.getColor(requireActivity(), R.color.sr_red)
            it.fillColor = ContextCompat.getColor(requireActivity(), R.color.map_news_item_fill)
        }
        mapPinView.addPolygon(polygon)
    }

    // Only the background image changes; the points and their drawing stay as they are.
    fun setImage(url: String) {
        mapPinView.setImage(url)
    }

    private fun saveLocations() {
        saveAction(points)
    }

}
