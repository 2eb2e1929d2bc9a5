/*
 * Holds a map line's id, points and optional icon, stroke, fill and pattern values.
 */
package com.pelvovik.core.android.maps

import com.pelvovik.core.android.model.entity.Point

data class MapLine(
    val id: String,
    val points: List<Point>,
    val icon: Int?,
    val stroke: Int?,
    val fill: Int?,
    val pattern: Int? = null)
