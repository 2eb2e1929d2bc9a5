/*
 * Draws a Location as a draggable shadowed marker registered against the location. When a number
 * is set, a text marker showing it is drawn with a different shadow instead.
 */
package com.pelvovik.core.android.maps

import com.pelvovik.core.android.R

fun Artist.drawLocation(mapLocation: MapLocation) {

    val location = mapLocation.location
    val icon = mapLocation.icon
    val showLabel = mapLocation.number

    val point = location.point
    // A location without a point throws instead of being skipped.
    if (point == null){
        throw Exception("Point null trying to draw location.")
    }
    if (showLabel == null) {
        drawMarkerWithShadow(point, icon, R.drawable.icon_shadow_tear_shape).also { marker ->
            marker.isDraggable(true)
            addClickableItem(marker, location)
        }

    } else {
        drawTextMarkerWithShadow(point, icon, R.drawable.icon_shadow_smaller_circle, showLabel.toString()).also { marker ->
            marker.isDraggable(true)
            addClickableItem(marker, location)
        }
    }
}
