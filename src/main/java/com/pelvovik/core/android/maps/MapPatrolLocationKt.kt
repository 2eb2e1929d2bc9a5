/*
 * Draws a patrol location as a draggable, clickable marker at z-index 10, labelled with its number
 * when one is given.
 */
@file:JvmName("MapPatrolLocationKt")

package com.pelvovik.core.android.maps

fun Artist.drawPatrolLocation(mapPatrolLocation: MapPatrolLocation) {
    val loc = mapPatrolLocation.patrolLocation
    val icon = mapPatrolLocation.icon
    val number = mapPatrolLocation.number

    // A location without a point throws instead of being skipped.
    val point = loc.point ?: throw Exception("Point null trying to draw location.")
    val drawnMarker = if (number == null) {
        drawMarker(point, icon)
    } else {
        drawTextMarker(point, icon, number.toString())
    }
    drawnMarker
            .also { it.zIndex(10f) }
            .also { it.isDraggable(true) }
            .also { addClickableItem(it, loc) }
}
