/*
 * Draws an event from its first location. A marker goes at the location's point, or else at the
 * centre of mass of its polygon or ellipse outline, with a half-transparent halo when selected. In
 * full detail it also draws the outline and, for path events, numbered markers at the later
 * points. Halos at -42 sit above the outline at -43.
 */
package com.pelvovik.core.android.maps

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.extensions.mapFillColorResource
import com.pelvovik.core.android.model.extensions.mapHaloImageResource
import com.pelvovik.core.android.model.extensions.mapIconImageResource
import com.pelvovik.core.android.model.extensions.mapStrokeColorResource
import com.pelvovik.core.android.model.extensions.mapSubsequentHaloImageResource
import com.pelvovik.core.android.model.extensions.mapSubsequentIconImageResource
import com.pelvovik.core.android.util.centreOfMassInPoint

fun Artist.drawEvent(event: Event, lowDetail: Boolean = false) {
    val locations = event.locations ?: return
    val location = locations.firstOrNull() ?: return
    // A polygon outline takes precedence over an ellipse, which is converted to points.
    var points = location.polygon?.points ?: location.ellipse?.toPoints()

    // With neither a point nor an outline, no marker is drawn; the path markers below can still
    // appear.
    val point = location.point ?: points?.centreOfMassInPoint()

    point?.let {
        addClickableItem(drawMarkerWithShadow(it, event.mapIconImageResource(lowDetail), R.drawable.icon_shadow_tear_shape))
        if (isSelected()) {
            drawMarker(it, event.mapHaloImageResource(), -42f).alpha(0.5f)
        }
    }

    // Low detail stops after the main marker and halo.
    if (lowDetail) return

    points?.let {
        drawPolygon(it, event.mapStrokeColorResource(), event.mapFillColorResource(), strokeWidth = widthFat).zIndex(-43f)
    }

    if (event.isPath) {
        // Locations without a point are dropped before numbering. For locations A, B with no
        // point, and C, the marker at C is labelled 2.
        val path = locations.mapNotNull { it.point }

        // The first point already carries the main marker, so numbering continues from 2.
        for ((index, point) in path.drop(1).withIndex()) {
            // Index 0 of the remaining points gets label 2, because the first point carries the
            // main marker.
            addClickableItem(drawTextMarkerWithShadow(point, event.mapSubsequentIconImageResource(), R.drawable.icon_shadow_smaller_circle, (index + 2).toString()))
            if (isSelected()) {
                drawMarker(point, event.mapSubsequentHaloImageResource(), -42f).alpha(0.5f)
            }
        }
    }
}
