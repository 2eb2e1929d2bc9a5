package com.pelvovik.core.android.imagemap

import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.view.MapImageView
import java.util.UUID

/** Describes a polyline.  */
class Polyline {
    /**
     * Returns the identifier of this Polyline.
     */
    /**
     * Sets the identifier of this Polyline.
     */
    var id: String? = null
    /**
     * Returns the clickability of this polyline.
     */
    /**
     * Sets the clickability of this Polyline.
     */
    var isClickable = false
    /**
     * Get the index of this polyline.
     */
    /**
     * Set the index of this polyline.
     */
    var zIndex = 0f
    var points = emptyList<Point>()
    val paint: Paint

    /**
     * Returns the width of the line in screen pixels.
     */
    var width = 10f
        set(width) {
            field = width
            paint.strokeWidth = width
        }

    /**
     * Returns the color of the line in ARGB format.
     */
    /**
     * Sets the color of the line in ARGB format.
     */
    var color: Int = Color.BLACK
        set(color) {
            field = color
            paint.color = color
        }
    private var imageMap: MapImageView? = null

    init {
        id = "Polyline" + UUID.randomUUID()
        // The initial colour bypasses its setter, so the paint is seeded with black here.
        paint = Paint()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.color = color
        paint.strokeWidth = width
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
     * Sets the stroke pattern for this polyline.
     */
    fun setPattern(pattern: FloatArray?) {
        this.pattern = pattern
        pattern?.let {
            // DashPathEffect needs at least two intervals. A shorter array is kept in pattern, but
            // the earlier path effect remains on paint.
            if(it.size >= 2)
                paint.pathEffect = DashPathEffect(it, 0f)
        } ?: run {
            paint.pathEffect = null
        }

        if (isImageMapCreated) {
            imageMap!!.invalidate()
        }
    }

    private var pattern: FloatArray? = null

    /**
     * Gets the stroke pattern for this polyline.
     */
    fun getPattern(): FloatArray? {
        return pattern
    }

    fun remove(point: Point){
        // Removes just the first point equal to the argument and assigns a new list. A point not
        // present leaves the line as it was.
        points = points - point
    }
}
