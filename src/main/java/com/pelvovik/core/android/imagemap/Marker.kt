package com.pelvovik.core.android.imagemap

import android.graphics.Bitmap
import android.graphics.Paint
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.view.MapImageView
import java.util.UUID

class Marker {
    /**
     * Returns the visibility of this marker.
     */
    /**
     * Sets the visibility of this marker.
     */
    var isVisible = true
    /**
     * Position of this marker.
     */
    lateinit var position: Point
    var isDraggable = false
    /**
     * Returns the identifier of this marker.
     */
    /**
     * Sets the identifier of this Marker.
     */
    var id: String? = null
    private var alpha = 0f
    var zIndex: Float = 0f
    var icon: Bitmap? = null
    val paint: Paint = Paint()
    /**
     * Gets the u-coordinate of the anchor, in the interval `[0,1]`. See the
     * [anchor] method.
     */
    var anchorU = 0.5f
        private set
    /**
     * Gets the v-coordinate of the anchor, in the interval `[0,1]`. See the
     * [anchor] method.
     */
    var anchorV = 1.0f
        private set
    var rotation: Float? = null
    private var imageMap: MapImageView? = null

    init {
        // A random UUID suffix gives every new marker a distinct default id. Callers may overwrite
        // it.
        id = "Marker" + UUID.randomUUID()
        alpha = 1f
        paint.isAntiAlias = true
    }

    private val isImageMapCreated: Boolean
        private get() = imageMap != null

    /**
     * Set image map view
     */
    fun setImageMap(_imageMap: MapImageView) {
        imageMap = _imageMap
    }

    /**
     * Remove this Marker from the map.
     */
    fun remove() {
        // Does nothing until setImageMap has attached a view.
        if (isImageMapCreated) {
            imageMap!!.remove(this)
        }
    }

    /**
     * Gets the alpha (opacity) value of this marker, between 0 and 1 inclusive. Full
     * transparency is 0; full opacity is 1. The default is 1.
     */
    fun getAlpha(): Float {
        return alpha
    }

    /**
     * Sets the alpha (opacity) value of this marker, between 0 and 1 inclusive. Full
     * transparency is 0; full opacity is 1. The default is 1.
     */
    fun setAlpha(alpha: Float) {
        this.alpha = alpha
        // Paint alpha is an integer from 0 to 255, so the fraction is scaled and truncated. For
        // example, 0.5 becomes 127 and 1 becomes 255.
        paint.alpha = (this.alpha * 255).toInt()
        // A redraw is requested only once a view is attached. Before that, the value just waits in
        // paint for the first draw.
        if (isImageMapCreated) {
            imageMap!!.invalidate()
        }
    }

    /** Set the anchor point for this marker.  */
    fun anchor(anchorU: Float, anchorV: Float) {
        this.anchorU = anchorU
        this.anchorV = anchorV
    }
}
