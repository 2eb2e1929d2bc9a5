/*
 * Draws a MapLine through an Artist, with each optional style value adding its own layer.
 */
package com.pelvovik.core.android.maps

fun Artist.drawLine(mapLine:MapLine){

    val points = mapLine.points
    val icon = mapLine.icon
    val stroke = mapLine.stroke
    val fill = mapLine.fill
    val pattern = mapLine.pattern

    // The icon may be null.

    if (stroke != null && points.isNotEmpty()) {
        // The polyline and the polygon are registered with addClickableItem against the whole
        // mapLine; the pattern applies only when a stroke is drawn.
        drawPolyline(points, stroke, widthFat).also {
            it.isClickable(false)
            addClickableItem(it, mapLine)
            // Patterned lines are dashed and animated.
            if (pattern != null) {
                it.pattern(dashPattern)
                addAnimationItem(it)
            }
        }
    }

    if (fill != null && points.isNotEmpty()) {
        // The fill is drawn with a transparent colour passed as its first colour argument.
        drawPolygon(points, android.R.color.transparent, fill, strokeWidth = widthFat).also {
            it.isClickable(false)
            addClickableItem(it, mapLine)
        }
    }

    if (icon != null){
        // Each point gets its own draggable marker, registered against that point rather than the
        // line.
        points.forEach {
            drawMarker(it, icon).also { marker ->
                marker.isDraggable(true)
                addClickableItem(marker, it)
            }
        }
    }
}
