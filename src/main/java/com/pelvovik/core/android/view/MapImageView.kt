/*
 * Shows a zoomable, pannable bitmap loaded from a URL and draws markers, polylines and polygons
 * over it, placed in normalized coordinates where x runs 0 to 1 from left to right and y runs 0 to
 * 1 from the bottom up. Overlays are held in three lists, and each add first removes any equal
 * entry, then invalidates. onDraw clips to the visible image, paints shapes in zIndex order and
 * paints markers last. Single taps go through a GestureDetector that picks a marker first,
 * otherwise a polyline, a polygon and the map point, while onTouchEvent moves draggable markers.
 */
package com.pelvovik.core.android.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.imagemap.Marker
import com.pelvovik.core.android.imagemap.Polygon
import com.pelvovik.core.android.imagemap.Polyline
import com.pelvovik.core.android.maps.MapGeometry
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.util.BitmapUtil
import com.pelvovik.core.android.util.toBitmap

@SuppressLint("ClickableViewAccessibility")
class MapImageView : SubsamplingScaleImageView {
    /**
     * Both constructors need a non-null context; a null one throws NullPointerException at the !!
     * before the superclass constructor runs.
     */
    constructor(context: Context?) : super(context!!)
    constructor(context: Context?, attributeSet: AttributeSet?) : super(context!!, attributeSet)

    init {
        // The lambda reads gestureDetector only when a touch arrives, so the property, which is
        // initialized after this init block, is already set by then.
        setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }
        // Returning true consumes long presses, so they do not fall through as clicks.
        setOnLongClickListener { true }
        maxScale = 10f
    }
    fun setImage(url: String) {
        // The callback stores the bitmap's pixel size. Until it runs, imageWidth and imageHeight
        // stay 0, and every conversion between normalized and source coordinates uses them.
        BitmapUtil.glideFromUrl(url, this) {
            setImage(ImageSource.bitmap(it))
            imageWidth = it.width
            imageHeight = it.height
        }
    }

    companion object {
        /**
         * Divisor for densityDpi: at 480 dpi, a 48 px icon counts as 48 * 0.48 = 23.04 source
         * pixels in hit tests.
         */
        private const val imageScale = 1000
        /**
         * Tap tolerance for lines in normalized units; getPreDefinedLineDistance scales it by the
         * aspect ratio.
         */
        private const val lineDistance = 0.03
    }

    /**
     * Define the X Coord of endPoints of icon to get the touch zone correctly.
     * The icon endPoint is bottom middle by default.
     */
    private val anchorU = 0.5
    /**
     * Define the Y Coord of endPoints of icon to get the touch zone correctly.
     * The icon endPoint is bottom middle by default.
     */
    private val anchorV = 1.0

    private var imageWidth = 0
    private var imageHeight = 0

    /**
     * Each change replaces the list. Drawing also reassigns these lists sorted by zIndex, so after
     * a draw their order follows zIndex.
     */
    private var markers = emptyList<Marker>()
    private var polylines = emptyList<Polyline>()
    private var polygons = emptyList<Polygon>()

    /**
     * Falls back to the default icon when the marker is null or has no icon.
     */
    private fun Marker?.ifNullOrHasNoIcon() = this?.icon ?: getDefaultMarker()

    private fun getDefaultMarker(): Bitmap =
            toBitmap(R.drawable.icon_cleaning_task, resources)

    private fun getDensity() = resources.displayMetrics.densityDpi.toDouble()

    fun toScaledX(x: Float) = x.toDouble() / imageWidth
    /**
     * Y is inverted: with imageHeight 2000, y = 500 gives 1 - 0.25 = 0.75, so the top edge maps to
     * 1 and the bottom edge to 0.
     */
    fun toScaledY(y: Float) = 1 - (y.toDouble() / imageHeight)

    private fun getFullX(u: Double) = imageWidth * u
    /**
     * Inverse of toScaledY: v = 0.75 with imageHeight 2000 gives 2000 * 0.25 = 500.
     */
    private fun getFullY(v: Double) = imageHeight * v.toInverseY()

    /**
     * Extent of the hit box on each side of the position: the anchor times the scaled icon width,
     * e.g. 0.5 * 23.04 = 11.52 source pixels. The marker's own anchor replaces the default when
     * given.
     */
    private fun getScaleWidth(marker: Marker? = null) =
            (marker?.anchorU ?: anchorU).toDouble() * getMarkerScaleWidth(marker)

    private fun getScaleHeight(marker: Marker? = null) =
            (marker?.anchorV ?: anchorV).toDouble() * getMarkerScaleHeight(marker)

    /**
     * The box is symmetric around the position on both axes; with anchorV 1.0 it reaches a full
     * scaled icon height both above and below the point.
     */
    private fun getStartX(u: Double, marker: Marker? = null): Double = getFullX(u) - getScaleWidth(marker)
    private fun getEndX(u: Double, marker: Marker? = null): Double = getFullX(u) + getScaleWidth(marker)
    private fun getStartY(v: Double, marker: Marker? = null): Double = getFullY(v) - getScaleHeight(marker)
    private fun getEndY(v: Double, marker: Marker? = null): Double = getFullY(v) + getScaleHeight(marker)

    private fun getMarkerScaleWidth(marker: Marker? = null) =
            (marker.ifNullOrHasNoIcon().width) * (getDensity() / imageScale)

    private fun getMarkerScaleHeight(marker: Marker? = null) =
            (marker.ifNullOrHasNoIcon().height) * (getDensity() / imageScale)

    /**
     * Region bounds widen the marker box by one more default-icon size on each side, whatever icon
     * the marker has, because getMarkerScaleWidth and getMarkerScaleHeight are called here without
     * the marker.
     */
    private fun getRegionStartX(u: Double, marker: Marker? = null): Double = getStartX(u, marker) - getMarkerScaleWidth()
    private fun getRegionEndX(u: Double, marker: Marker? = null): Double = getEndX(u, marker) + getMarkerScaleWidth()
    private fun getRegionStartY(v: Double, marker: Marker? = null): Double = getStartY(v, marker) - getMarkerScaleHeight()
    private fun getRegionEndY(v: Double, marker: Marker? = null): Double = getEndY(v, marker) + getMarkerScaleHeight()

    /**
     * Turns normalized u, v into source pixels with y inverted: for a 2000x1000 image, u 0.25 and
     * v 0.75 give (500, 250).
     */
    private fun getScaledPoint(width: Int, height: Int, u: Double, v: Double) =
            PointF(width * u.toFloat(), height * v.toInverseY().toFloat())

    fun addMarker(marker: Marker) = marker.also {
        // Removing first keeps one entry per equal marker, so adding the same marker twice does
        // not draw it twice.
        remove(it)
        // Storing the default icon on the marker makes drawing and hit testing use the same bitmap
        // size.
        it.icon = it.icon ?: getDefaultMarker()
        it.setImageMap(this)
        markers += it
        invalidate()
    }

    fun remove(marker: Marker) {
        markers -= marker
        invalidate()
    }

    private fun drawMarkers(canvas: Canvas) {
        markers.forEach { drawMarker(canvas, it) }
    }
    private fun drawMarker(canvas: Canvas, marker: Marker) = with(marker) {
        // Throws when sourceToViewCoord returns null, so this must only run after the view is
        // ready, which onDraw checks.
        val point = getPointFromSourceToViewCoord(marker.position) ?: throw Exception("Point is null.")
        val image = icon ?: getDefaultMarker()
        // The anchor shifts the bitmap so the anchor point, bottom middle by default, lies on the
        // position. Inside with(marker), anchorU and anchorV are the marker's own anchor.
        canvas.drawBitmap(image, point.x - (image.width * anchorU), point.y - (image.height * anchorV), paint)
    }

    /**
     * Returns the marker itself. Every marker whose hit box contains the source-pixel point is
     * collected, and the highest zIndex wins; on equal zIndex the earliest in the list is
     * returned, and null when none match.
     */
    fun getMarkerIdByPoint(point: PointF): Marker? {
        val touchPointX = point.x.toDouble()
        val touchPointY = point.y.toDouble()

        return markers.fold(emptyList<Marker>()) { markersNearTouchPoint, marker ->
            val u = marker.position.toU()
            val v = marker.position.toV()

            val markerStartX = getStartX(u, marker)
            val markerEndX = getEndX(u, marker)
            val markerStartY = getStartY(v, marker)
            val markerEndY = getEndY(v, marker)

            val isWithinRange =
                    touchPointX in markerStartX..markerEndX &&
                            touchPointY in markerStartY..markerEndY

            if (isWithinRange) markersNearTouchPoint + marker else markersNearTouchPoint
        }.maxByOrNull { it.zIndex }
    }

    /**
     * Same test as getMarkerIdByPoint but over the widened region bounds, and it only answers
     * whether any marker is near.
     */
    private fun isMarkerWithinRegion(point: PointF): Boolean {
        val touchPointX = point.x.toDouble()
        val touchPointY = point.y.toDouble()

        return markers.any { marker ->
            val u = marker.position.toU()
            val v = marker.position.toV()

            val markerStartX = getRegionStartX(u, marker)
            val markerEndX = getRegionEndX(u, marker)
            val markerStartY = getRegionStartY(v, marker)
            val markerEndY = getRegionEndY(v, marker)

            touchPointX in markerStartX..markerEndX &&
                    touchPointY in markerStartY..markerEndY
        }
    }

    interface OnMarkerDragListener {
        fun onMarkerDragStart(marker: Marker)
        fun onMarkerDrag(marker: Marker)
        fun onMarkerDragEnd(marker: Marker)
    }

    /**
     * Only one drag listener is kept; setting another replaces it.
     */
    private var markerDragListener: OnMarkerDragListener? = null
    fun setOnMarkerDragListener(listener: OnMarkerDragListener) {
        this.markerDragListener = listener
    }

    fun addPolyline(polyline: Polyline): Polyline {
        remove(polyline)
        polyline.setImageMap(this)
        polylines += polyline
        invalidate()
        return polyline
    }

    fun remove(polyline: Polyline) {
        polylines -= polyline
        invalidate()
    }

    private fun drawPolyline(canvas: Canvas, polyline: Polyline) {
        val path = Path()

        polyline.points.forEachIndexed { index, point ->
            val convertedPoint = getPointFromSourceToViewCoord(point) ?: throw Exception("Point is null.")

            if (index == 0) path.moveTo(convertedPoint.x, convertedPoint.y)

            if (index >= 1) path.lineTo(convertedPoint.x, convertedPoint.y)

            canvas.drawPath(path, polyline.paint)
        }
    }

    var setOnPolylineClickListener: (Polyline) -> Unit = {}

    /**
     * Candidates are polylines with any segment within the tap tolerance, and the highest zIndex
     * wins, as for markers.
     */
    private fun getPolylineByPoint(point: PointF): Polyline? {
        val touchPoint = getTouchPoint(point)

        return polylines.fold(emptyList<Polyline>()) { polylinesNearTouchPoint, polyline ->
            val isWithinRange = isPointNearLineSegment(touchPoint, polyline.points)
                return@fold if (isWithinRange) polylinesNearTouchPoint + polyline else polylinesNearTouchPoint
        }.maxByOrNull { it.zIndex }
    }

    /**
     * The tolerance grows with width over height: a 2000x1000 image gives 2 * 0.03 = 0.06
     * normalized units.
     */
    private fun getPreDefinedLineDistance() = (imageWidth.toDouble() / imageHeight) * lineDistance

    fun addPolygon(p: Polygon): Polygon {
        remove(p)
        p.setImageMap(this)
        polygons += p
        invalidate()
        return p
    }

    fun remove(polygon: Polygon) {
        polygons -= polygon
        invalidate()
    }

    private fun drawPolygon(canvas: Canvas, polygon: Polygon) {
        val path = Path()

        polygon.points.forEachIndexed { index, point ->
            val convertedPoint = getPointFromSourceToViewCoord(point) ?: throw Exception("Point is null.")

            if (index == 0) path.moveTo(convertedPoint.x, convertedPoint.y)

            if (index >= 1) path.lineTo(convertedPoint.x, convertedPoint.y)

            // Closing after the last point adds the edge back to the first point, so a polygon
            // needs no repeated start point.
            if (index == polygon.points.size - 1) path.close()
        }

        // Fill is painted after the stroke, so it covers the part of the stroke that lies inside
        // the outline.
        canvas.drawPath(path, polygon.strokePaint)
        canvas.drawPath(path, polygon.fillPaint)
    }

    var setOnPolygonClickListener: (Polygon) -> Unit = {}

    /**
     * A polygon qualifies when the tap is inside it or near one of its consecutive edges. Among
     * those, the one whose nearest edge is closest to the tap is returned, not the highest zIndex.
     */
    private fun getPolygonByPoint(point: PointF): Polygon? {
        val touchPoint = getTouchPoint(point)

        val polygonsNearTouchPoint = polygons.fold(emptyList<Polygon>()) { polygonsNearTouchPoint, polygon ->
            val isClicking = MapGeometry.pointInPolygon(touchPoint, polygon.points) || isPointNearLineSegment(touchPoint, polygon.points)
            return@fold if (isClicking) polygonsNearTouchPoint + polygon else polygonsNearTouchPoint
        }

        return getPolygonsToLineDistanceMapping(polygonsNearTouchPoint, touchPoint)
                .entries
                .minByOrNull { it.value }?.key
    }

    /**
     * Polygons with fewer than two points get no entry, so they can never be picked. If all points
     * of a polygon are equal, no distance is collected and NoSuchElementException is thrown.
     */
    private fun getPolygonsToLineDistanceMapping(polygonsNearTouchPoint: List<Polygon>, touchPoint: Point): Map<Polygon, Double> {
        return polygonsNearTouchPoint.fold(mutableMapOf<Polygon, Double>()) { map, polygon ->
            val points = polygon.points
            var distances = emptyList<Double>()

            if (points.size >= 2) {
                points.forEachIndexed { index, point ->
                    val nextPoint = if (index == points.size - 1) points.first() else points[index + 1]

                    if (point != nextPoint) {
                        val (_, distance) = MapGeometry.snapOntoLine(touchPoint, point, nextPoint)
                        distances += distance
                    }
                }
                val minDistance = distances.minOrNull() ?: throw NoSuchElementException()
                map[polygon] = minDistance
            }
            return@fold map
        }
    }

    /**
     * Walks consecutive distinct points. route.first() throws on an empty list. The first pass
     * compares the first point with itself and is skipped, and repeated points are skipped without
     * advancing. The second value of snapOntoLine is the distance checked against the tolerance.
     */
    private fun isPointNearLineSegment(touchPoint: Point, route: List<Point>): Boolean {
        var previousPoint = route.first()

        if (route.size >= 2) {
            route.forEach { currentPoint ->
                if (previousPoint != currentPoint) {
                    val isClicking = MapGeometry.snapOntoLine(touchPoint, previousPoint, currentPoint).second <= getPreDefinedLineDistance()
                    if (isClicking) return true
                    else previousPoint = currentPoint
                }
            }
        }
        return false
    }

    /**
     * The view is invalidated here, so cleared items disappear on the next frame.
     */
    fun removeAll() {
        markers = emptyList()
        polylines = emptyList()
        polygons = emptyList()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isReady.not()) return

        // Margin between the view edge and the rendered image: a view 1080 wide, sWidth 2000 and
        // scale 0.3 give 540 - 300 = 240. When zoomed past the view the margin turns negative, and
        // the clip reaches beyond the view.
        val paddingX = (width / 2) - (scale * (sWidth / 2))
        val paddingY = (height / 2) - (scale * (sHeight / 2))

        canvas.apply {
            clipRect(paddingX, paddingY, this@MapImageView.width.toFloat() - paddingX, this@MapImageView.height.toFloat() - paddingY)
            drawShapeByZIndexOrder(this)
            if(markers.isNotEmpty()) {
                // Sorted ascending so markers with a higher zIndex are drawn later and appear on
                // top; the sorted list is kept.
                markers = markers.sortedBy { it.zIndex }
                drawMarkers(this)
            }
        }
    }

    /**
     * Merges polygons and polylines by id and draws them in ascending zIndex. A null id throws,
     * and a shared id keeps only the last object stored, which is the polyline when a polygon has
     * the same id. Equal zIndex keeps insertion order, so polygons come before polylines.
     */
    private fun drawShapeByZIndexOrder(canvas: Canvas) {
        val map = mutableMapOf<String, Any>()
        val zIndexMap = mutableMapOf<String, Float>()

        if (polygons.isNotEmpty()) {
            polygons = polygons.sortedBy { it.zIndex }
            polygons.forEach { polygon ->
                val id = polygon.id ?: throw Exception("Null Id.")
                zIndexMap[id] = polygon.zIndex
                map[id] = polygon
            }
        }
        if (polylines.isNotEmpty()) {
            polylines = polylines.sortedBy { it.zIndex }
            polylines.forEach { polyline ->
                val id = polyline.id ?: throw Exception("Null Id.")
                zIndexMap[id] = polyline.zIndex
                map[id] = polyline
            }
        }

        zIndexMap.toList().sortedBy { (_, value) -> value }.toMap().keys.forEach { key ->
            val obj = map[key]
            when (obj) {
                is Polygon -> drawPolygon(canvas, obj)
                is Polyline -> drawPolyline(canvas, obj)
            }
        }
    }

    var setOnMarkerClickListener: (Marker) -> Unit = {}
    var setOnMapClickListener: (Point) -> Unit = {}

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // Taps before the image is ready are ignored but still reported as handled.
            if (isReady) {
                val point = this@MapImageView.viewToSourceCoord(e.x, e.y) ?: return false

                val markerId = getMarkerIdByPoint(point)

                val polyline = getPolylineByPoint(point)

                val polygon = getPolygonByPoint(point)

                // The map click point is built with the scaled y first and the scaled x second,
                // the same order that getTouchPoint and dragging use.
                val u = toScaledX(point.x)
                val v = toScaledY(point.y)

                when {
                    // A marker hit takes precedence and suppresses every other callback. Otherwise
                    // a clickable polyline and a clickable polygon may both fire, and the map
                    // click always follows.
                    markerId != null -> {
                        this@MapImageView.setOnMarkerClickListener(markerId)
                        return true
                    }
                    else -> {
                        if (polyline != null && polyline.isClickable) {
                            this@MapImageView.setOnPolylineClickListener(polyline)
                        }
                        if (polygon != null && polygon.isClickable) {
                            this@MapImageView.setOnPolygonClickListener(polygon)
                        }
                        setOnMapClickListener(Point(v, u))
                    }
                }
            }
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The superclass handles pan and zoom first, and marker dragging then runs on the same
        // event.
        super.onTouchEvent(event)
        val point = viewToSourceCoord(event.x, event.y) ?: return true

        // The marker under the finger moves to the touch position before the listener is checked,
        // so without a drag listener it still moves, but the event returns false.
        getMarkerIdByPoint(point)?.let { markerWithinRange ->
            if (markerWithinRange.isDraggable) {
                val updatePointX = toScaledX(point.x)
                val updatePointY = toScaledY(point.y)
                markerWithinRange.position = Point(updatePointY, updatePointX)
                markerDragListener ?: return false
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> markerDragListener?.onMarkerDragStart(markerWithinRange)
                    MotionEvent.ACTION_UP -> markerDragListener?.onMarkerDragEnd(markerWithinRange)
                    MotionEvent.ACTION_MOVE -> {
                        markerDragListener?.onMarkerDrag(markerWithinRange)
                        // Only move events call invalidate here.
                        invalidate()
                    }
                }
            }
        }
        return true
    }

    /**
     * Converts a source-pixel point to the normalized Point passed to MapGeometry, with y inverted
     * and placed first.
     */
    private fun getTouchPoint(point: PointF): Point {
        val convertedPointX = toScaledX(point.x)
        val convertedPointY = toScaledY(point.y)
        return Point(convertedPointY, convertedPointX)
    }

    /**
     * Opposite direction: a normalized point goes to source pixels, then to view pixels. A null
     * from sourceToViewCoord is returned to the draw methods, which throw on it.
     */
    private fun getPointFromSourceToViewCoord(point: Point): PointF? {
        val pointU = point.toU()
        val pointV = point.toV()
        val scaledPoint = getScaledPoint(imageWidth, imageHeight, pointU, pointV)
        return sourceToViewCoord(scaledPoint)
    }

    private fun Double.toInverseY() = 1 - this
}
