package com.pelvovik.core.android.imagemap

import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.view.MapImageView
import java.util.UUID

class Polygon {
    var fillColor = 0
        set(color) {
            field = color
            fillPaint.color = color
        }
    /**
     * Returns the clickability of this polygon.
     */
    /**
     * Sets the clickability of this polygon.
     */
    var isClickable = false
    /**
     * Returns the identifier of this polygon.
     */
    /**
     * Sets the identifier of this Polygon.
     */
    var id: String? = null
    /**
     * Returns the index of this polygon.
     */
    /**
     * Sets the index of this Polygon.
     */
    var zIndex = 0f
    var points = emptyList<Point>()
    val fillPaint: Paint
    val strokePaint: Paint
    private var strokePattern: FloatArray? = null

    /**
     * Returns the width of the stroke in screen pixels.
     */
    var strokeWidth = 10f
        set(width) {
            field = width
            strokePaint.strokeWidth = width
        }

    /**
     * Returns the color of the stroke in ARGB format.
     */
    /**
     * Sets the color of the stroke in ARGB format.
     */
    var strokeColor: Int = Color.BLACK
        set(color) {
            field = color
            strokePaint.color = color
        }
    private var imageMap: MapImageView? = null

    init {
        id = "Polygon" + UUID.randomUUID()
        // Initial property values bypass the custom setters, so the paints are seeded here from
        // the defaults: fill colour 0 (fully transparent) and a black stroke.
        fillPaint = Paint()
        fillPaint.isAntiAlias = true
        fillPaint.style = Paint.Style.FILL
        fillPaint.color = fillColor
        strokePaint = Paint()
        strokePaint.isAntiAlias = true
        strokePaint.style = Paint.Style.STROKE
        strokePaint.color = strokeColor
        strokePaint.strokeWidth = strokeWidth
    }

    private val isImageMapCreated: Boolean
        private get() = imageMap != null

    /**
     * Set image map view
     */
    fun setImageMap(_imageMap: MapImageView) {
        imageMap = _imageMap
    }

    fun remove() {
        // Does nothing until setImageMap has attached a view.
        if (isImageMapCreated) {
            imageMap!!.remove(this)
        }
    }

    /**
     * Sets the dash pattern of the stroke; null draws a solid stroke.
     */
    fun setStrokePattern(strokePattern: FloatArray?) {
        this.strokePattern = strokePattern
        strokePattern?.let {
            // DashPathEffect needs at least two intervals. A shorter array is still stored, but
            // the previous path effect stays on strokePaint.
            if(it.size >= 2)
            strokePaint.pathEffect = DashPathEffect(it, 0f)
        } ?: run {
            strokePaint.pathEffect = null
        }
        if (isImageMapCreated) {
            imageMap!!.invalidate()
        }
    }

    fun getStrokePattern(): FloatArray? {
        return strokePattern
    }

    fun remove(point: Point) {
        // List minus drops only the first element equal to point and builds a new list. If nothing
        // matches, the points are unchanged.
        points = points - point
    }
}
