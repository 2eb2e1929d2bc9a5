/*
 * Defines a drawing interface that works over two kinds of map items: Google Maps model objects
 * and the app's own imagemap objects. Implementations add, remove, select and detail models and
 * return drawn items from the draw methods. The extension helpers pass a property change to
 * whichever concrete Marker, Polyline or Polygon type the item is, and ignore any other object.
 * The default methods build on the abstract ones: selectOnly and detailOnly clear state before
 * applying it, and surfaceIdFromModelBeingDrawn reads the current model to find a surface id.
 */
package com.pelvovik.core.android.maps

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.PatternItem
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.Polyline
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
import com.pelvovik.core.android.util.getDistanceString
import com.pelvovik.core.android.util.getTimeStringFromMinutes
import com.pelvovik.core.android.util.inflateToBitmap

@Suppress("ComplexMethod", "MagicNumber", "TooManyFunctions", "ComplexCondition")
interface Artist {

    val modelBeingDrawn: Any?

    fun transformCoordinates(point: Point): Point

    /**
     * Maps each point through the single-point overload, keeping order and size, so an empty list
     * gives an empty list.
     */
    fun transformCoordinates(points: List<Point>): List<Point> = points.map { transformCoordinates(it) }

    fun add(model: Any?, lowDetail: Boolean = false)

    fun remove(model: Any)

    fun removeAll()

    fun select(model: Any, how: Boolean = true)

    fun selectOnly(model: Any) {
        // Clearing must come first; in the reverse order unselectAll would also drop the model
        // that was just selected. select is then called with its default how = true.
        unselectAll()
        select(model)
    }

    fun detail(model: Any, how: Boolean = true)

    fun detailOnly(model: Any) {
        // Follows the same order as selectOnly, so that after the call only this model is
        // detailed.
        undetailAll()
        detail(model)
    }

    fun addClickableItem(from: Any?, to: Any? = null)

    fun addAnimationItem(any: Any)

    fun Any.isClickable(how: Boolean) {
        // Only the two polyline and two polygon types change; markers and any other object fall
        // through the when untouched.
        when (this) {
            is Polyline -> isClickable = how
            is Polygon -> isClickable = how
            is com.pelvovik.core.android.imagemap.Polyline -> isClickable = how
            is com.pelvovik.core.android.imagemap.Polygon -> isClickable = how
        }
    }

    fun Any.pattern(p: Any?) {
        // Google items take a List, and any element that is not a PatternItem is filtered out,
        // while imagemap items take a FloatArray. A value of the wrong form for the receiver
        // becomes null; for example, a FloatArray given to a Google Polyline sets its pattern to
        // null.
        val patternList = if (p is List<*>) p else null
        when (this) {
            is Polyline -> pattern = (patternList)?.filterIsInstance<PatternItem>()
            is Polygon -> strokePattern = (patternList)?.filterIsInstance<PatternItem>()
            is com.pelvovik.core.android.imagemap.Polyline ->
                setPattern(if (p is FloatArray) p else null)
            is com.pelvovik.core.android.imagemap.Polygon ->
                setStrokePattern(if (p is FloatArray) p else null)
        }
    }

    fun Any.width(w: Float) {
        // Polylines store the value as their width and polygons as their stroke width; markers are
        // left unchanged.
        when (this) {
            is Polyline -> width = w
            is Polygon -> strokeWidth = w
            is com.pelvovik.core.android.imagemap.Polyline -> width = w
            is com.pelvovik.core.android.imagemap.Polygon -> strokeWidth = w
        }
    }

    fun Any.isDraggable(how: Boolean) {
        when (this) {
            is Marker -> isDraggable = how
            is com.pelvovik.core.android.imagemap.Marker -> isDraggable = how
        }
    }

    fun isSelected(any: Any? = null): Boolean

    fun unselectAll()

    fun undetailAll()

    fun Any.zIndex(z: Float) {
        when (this) {
            is Marker -> zIndex = z
            is Polyline -> zIndex = z
            is Polygon -> zIndex = z
            is com.pelvovik.core.android.imagemap.Marker -> zIndex = z
            is com.pelvovik.core.android.imagemap.Polyline -> zIndex = z
            is com.pelvovik.core.android.imagemap.Polygon -> zIndex = z
        }
    }

    fun Any.alpha(al: Float) {
        // Only markers take alpha, and the imagemap marker receives it through setAlpha.
        when (this) {
            is Marker -> alpha = al
            is com.pelvovik.core.android.imagemap.Marker -> setAlpha(al)
        }
    }

    fun Any.rotation(r: Float) {
        when (this) {
            is Marker -> rotation = r
            is com.pelvovik.core.android.imagemap.Marker -> rotation = r
        }
    }

    /**
     * The stroke width defaults to widthThin, which is 7.
     */
    fun drawPolyline(
        points: List<Point>,
        resId: Int,
        strokeWidth: Float = widthThin,
        pattern: Any? = null
    ): Any

    fun drawPolygon(
        points: List<Point>,
        strokeResId: Int?,
        fillResId: Int,
        pattern: Any? = null,
        zIndex: Float? = null,
        strokeWidth: Float = widthThin
    ): Any

    fun drawLine(s: Point, f: Point, resId: Int, strokeWidth: Float = widthThin, pattern: Any? = null): Any

    fun drawMarker(point: Point, resId: Int, zIndex: Float? = null, u: Float = 0.5f, v: Float = 0.5f): Any

    fun drawTextMarker(point: Point, resId: Int, text: String, anchorBottom: Boolean = false): Any

    fun drawLozenge(point: Point, text: String, inverted: Boolean = false): Any

    // Draws the marker image together with a separate shadow image.
    fun drawMarkerWithShadow(
        point: Point,
        resIdSrc: Int,
        resIdShadow: Int,
        zIndex: Float? = null,
        u: Float = 0.5f,
        v: Float = 0.5f
    ): Any

    // Draws the text marker image together with a separate shadow image.
    fun drawTextMarkerWithShadow(
        point: Point,
        resIdSrc: Int,
        resIdShadow: Int,
        text: String,
        anchorBottom: Boolean = false
    ): Any

    fun getBitmapWithText(resId: Int, text: String, activity: Activity): Bitmap {
        // Inflates R.layout.map_text, puts resId into imageView and text into textView, and
        // renders the result. A missing view is skipped by the safe call, but a null bitmap
        // throws.
        val inflated = activity.inflateToBitmap(R.layout.map_text) { it: View ->
            it.findViewById<ImageView?>(R.id.imageView)?.setImageResource(resId)
            it.findViewById<TextView?>(R.id.textView)?.text = text
            it
        } ?: throw Exception("Could not inflate bitmap map marker.")

        return inflated
    }

    fun getCustomBitmap(resId: Int, text: String): Bitmap?

    fun getFormattedDistTime(dist: Int?, time: Int?): String {
        // A null distance or time is shown as a dash, so dist = null with time = 90 gives "- / "
        // followed by the formatted 90 minutes.
        val distStr = if (dist == null) "-" else getDistanceString(dist.toDouble())
        val timeStr = if (time == null) "-" else getTimeStringFromMinutes(time.toLong())
        return "$distStr / $timeStr"
    }

    /**
     * These getters have no backing field, so each read returns the constant: widthFat is 21,
     * which is three times widthThin at 7.
     */
    val widthFat get() = 21f
    val widthThin get() = 7f
    /**
     * These are typed Any? so that an implementation can return whichever form, List or
     * FloatArray, its own items accept in pattern().
     */
    val dashPattern: Any?
    val dotPattern: Any?

    fun moveTo(model: Any, zoom: Boolean = true, animate: Boolean = true)

    fun removeItemsForIdsMatching(string: String)

    val surfaceIdFromModelBeingDrawn: String?
        get() {
            // Only TaskItem and MapTask give an id, the second through its taskItem. Every other
            // listed type, anything unmatched and a null model all give null.
            return when (val item = modelBeingDrawn) {
                is User -> null
                is Distress -> null
                is Zone -> null
                is Region -> null
                is Site -> null
                is TaskItem -> item.surfaceId
                is MapTask -> item.taskItem.surfaceId // drawing something for this taskItem.
                is Trip -> null
                is Event -> null
                is Patrol -> null
                is PatrolDefinition -> null
                is Point -> null
                is MapLocation -> null
                is MapLine -> null
                else -> null
            }
        }
}
