/*
 * Draws a patrol definition as a route polyline plus numbered default checkpoint markers; low
 * detail leaves an undashed line at default width with no markers.
 */
package com.pelvovik.core.android.maps

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.PatrolDefinition

fun Artist.drawPatrolDefinition(patrolDefinition: PatrolDefinition,
                                lowDetail: Boolean = false) {
    val patrolRoutePoly = drawPolyline(patrolDefinition.allLocations().mapNotNull { it.point },
            R.color.map_patrol_route_definition)
    patrolRoutePoly.zIndex(-52f)

    if (!lowDetail) {
        patrolRoutePoly.width(widthFat)
        patrolRoutePoly.pattern(dashPattern)
        patrolDefinition.allCheckpoints().forEachIndexed { index, checkpoint ->
            val checkpointMarker = drawTextMarker(checkpoint.point
                    ?: throw Exception("Null location for patrol checkpoint."),
                    R.drawable.map_marker_checkpoint_default,
                    (index + 1).toString())
            checkpointMarker.zIndex(-51f)
            // Marker -50 sits above other checkpoints at -51, so the first checkpoint wins where a
            // later one shares its spot.
            if (index == 0) checkpointMarker.zIndex(-50f)
        }
    }
    addClickableItem(patrolRoutePoly, patrolDefinition)
}
