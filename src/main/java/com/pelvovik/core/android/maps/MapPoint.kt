/*
 * Draws a point as a draggable incident-handle marker, clickable with the point attached.
 */
package com.pelvovik.core.android.maps

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Point

fun Artist.drawPoint(point: Point) {
    drawMarker(point, R.drawable.icon_handle_incident, 2f)
            .also { it.isDraggable(true) }
            .also { addClickableItem(it, point) }
}
