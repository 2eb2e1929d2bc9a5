package com.pelvovik.core.android.maps

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Patrol

fun Artist.drawPatrol(
        patrol: Patrol,
        lowDetail: Boolean = false
) {
    val patrolLocations = patrol.allLocations()

    //draw patroller's marker, if available
    val patroller = patrol.patroller
    patroller
            ?.operational
            ?.location
            ?.point
            ?.let {
                drawMarkerForUser(patroller, onTask = true)
                        .also { drawnItem ->
                            addClickableItem(drawnItem)
                            drawShadowForUser(patroller, onTask = true)
                            drawCompassIfUserIsMe(patroller)
                            if (isSelected()) {
                                drawHaloForUser(patroller, true)
                            }
                        }
            }

    //low detail setting? Use more crude polyline (no colors or checkpoint markers)
    if (lowDetail) {
        // Low detail draws only the defined route at width 8, below the full-detail lines at -34
        // and -35.
        val patrolRoutePoly = drawPolyline(patrolLocations.mapNotNull { it.definedLocation?.point }, R.color.map_patrol_route_definition, 8f)
        patrolRoutePoly.zIndex(-35f)
        addClickableItem(patrolRoutePoly, patrol)

        return //<--- don't do any more colors or checkpoint markers
    }

    //draw green checkpoint markers for each 'scanned' checkpoint
    val indexOfLastScanned = patrol.indexOfLastScanned()
    patrol.allCheckpoints().forEachIndexed { index, location ->
        val scanned = when {
            // the start of an unfinished patrol keeps the default marker
            index == 0 && index < indexOfLastScanned && patrol.finalCheckPoint().timestamp == null -> null
            // Within the scanned range, an explicit task result wins; without one, any timestamp
            // counts as scanned and none counts as missed.
            index <= indexOfLastScanned -> location.taskSuccessful ?: (location.timestamp != null)
            else -> null
        }

        val icon = when (scanned) {
            true -> R.drawable.map_marker_checkpoint_scanned
            false -> R.drawable.map_marker_checkpoint_missed
            null -> R.drawable.map_marker_checkpoint_default
        }

        // Go through all the checkpoints and if a subsequent checkpoint possesses the same coordinates as the start,
        // we know the patrol is a loop patrol - and we should have one 1,2,3,... loop where the start contains both 1 and finish
        val definedCheckpointLatLong = location.definedLocation?.point?.toLatLng()
        val firstCheckpointLatLong = patrol.firstLocation?.definedLocation?.point?.toLatLng()
        val isFirstCheckpoint = definedCheckpointLatLong != null && definedCheckpointLatLong == firstCheckpointLatLong

        // On a loop patrol, a later checkpoint sharing the start's coordinates is labelled 1
        // instead of its index, so the start shows a single number.
        val number = if (isFirstCheckpoint) 1 else index + 1
        val checkpointMarker = drawTextMarker(location.definedLocation?.point
                ?: throw Exception("Null location for patrol checkpoint."), icon, number.toString())
        checkpointMarker.zIndex(-34f)

        // If we are on the first checkpoint and the final checkpoint has no timestamp yet, draw it on top.
        if (index == 0 && patrol.finalCheckPoint().timestamp == null) {
            checkpointMarker.zIndex(1f)
        }
    }

    val pastLocations = patrol.locations
    if (pastLocations?.isNotEmpty() == true) {
        val pastLatLngs = patrol.pastLocations()
        //split the route at locations that are checkpoints rather than waypoints
        val sections = MapGeometry.listIntoSections(patrolLocations) {
            val point = it.definedLocation?.point
            point != null && !point.isWaypoint
        }
        sections.forEach { section ->
            val sectionPoints = section.mapNotNull { it.definedLocation?.point }
            // A section counts as visited by whether its end locations appear in the past
            // locations, not by geometry.
            val startVisited = pastLatLngs.contains(section.first())
            val endVisited = pastLatLngs.contains(section.last())
            when {
                //section not reached yet, draw gray
                !startVisited -> drawPolyline(sectionPoints, R.color.map_patrol_route_unvisited, widthFat).zIndex(-35f)
                //section fully walked, draw green
                endVisited -> drawPolyline(sectionPoints, R.color.map_patrol_route_visited, widthFat).zIndex(-35f)
                else -> {
                    //section in progress: green up to the patroller, dashed gray after
                    val patrollerPoint = patroller?.operational?.location?.point
                    if (patrollerPoint != null) {
                        // The section is split at the patroller's point: the walked part is green
                        // and the remaining part is dashed gray and animated.
                        val sectioned = MapGeometry.sectionIntoTwo(patrollerPoint, sectionPoints)
                        drawPolyline(sectioned.first, R.color.map_patrol_route_visited, widthFat).zIndex(-35f)
                        val poly = drawPolyline(sectioned.second, R.color.map_patrol_route_unvisited, widthFat, dashPattern)
                        addAnimationItem(poly)
                        poly.zIndex(-35f)
                    } else {
                        // With no patroller position, the split point is unknown, so the whole
                        // in-progress section is drawn as unvisited.
                        drawPolyline(sectionPoints, R.color.map_patrol_route_unvisited, widthFat).zIndex(-35f)
                    }
                }
            }
        }
    }
}
