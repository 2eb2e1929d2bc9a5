/*
 * Draws a transport trip with driver and passenger markers, shadows and halos, approach lines
 * before pickup, planned and actual routes, pickup pins and numbered stop markers. It throws an
 * error when the passenger, the passenger's location, the planned route, its pickup point or its
 * point list is missing. The driver and the actual route are optional. Low-detail mode draws one
 * planned polyline and returns.
 */
@file:JvmName("MapTripKt")

package com.pelvovik.core.android.maps

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Trip

fun Artist.drawTrip(trip: Trip, lowDetail: Boolean = false) {
    val driveeUser = trip.passenger?.user ?: error("No passenger to draw trip.")

    val driverUser = trip.driver?.user
    val hasDriver = driverUser != null

    val driveeLocation = driveeUser.operational?.location?.point
        ?: error("No passenger location.")

    driverUser?.operational?.location?.point?.let {
        addClickableItem(drawMarkerForUser(driverUser, onTask = driverUser == driverUser))
        drawShadowForUser(driverUser, onTask = driverUser == driverUser)
        if (isSelected()) {
            drawHaloForUser(driverUser, onTask = driverUser == driverUser)
        }
    }

    val driveeMarker = driveeLocation.let {
        // The passenger's marker, shadow and halo vary with whether a driver is assigned.
        drawMarkerForUser(driveeUser, hasDriver)
    }.apply {
        addClickableItem(this)
    }
    drawShadowForUser(driveeUser, onTask = hasDriver)
    if (isSelected()) {
        drawHaloForUser(driveeUser, onTask = hasDriver)
    }

    // For new trips the passenger halo is also registered as an animation item. The location check
    // above guarantees the let block runs.
    if (trip.currentStatus == Trip.Status.NEW || trip.currentStatus == Trip.Status.NEW_ASSIGNED) {
        addAnimationItem(
            driveeUser.operational?.location?.point?.let {
                drawHaloForUser(driveeUser, onTask = hasDriver)
            }!!
        )
    }

    val tripRoute = trip.plannedRoute ?: error("No planned route.")

    // Pickup counts as done once the actual route records a pickup location, and until then the
    // dashed approach lines are drawn.
    val hasPickedUpDrivee = trip.actualRoute?.pickUpLocation != null

    val drivePickUp = tripRoute.pickUpLocation?.point ?: error("No planned pick up.")
    val driveePickUp = trip.actualRoute?.pickUpLocation?.point

    if (!hasPickedUpDrivee) {
        driverUser?.operational?.location?.point?.let {
            drawLine(it, drivePickUp, R.color.map_transport_route_approach_driver, widthFat, dashPattern)
            drawLozenge(it, trip.driver?.let { driver ->
                getFormattedDistTime(driver.estimatedDistanceToArrival, driver.estimatedTimeToArrival)
            } ?: "")
        }

        drawLine(driveeLocation, drivePickUp, R.color.map_transport_route_approach_drivee, widthFat, dashPattern)
    }

    val drivePlannedRoutePoints =
        tripRoute.route?.mapNotNull { it.point } ?: error("No planned points.")
    val driveActualRoutePoints = trip.actualRoute?.route?.mapNotNull { it.point }

    val drivePlannedDetourPoints = tripRoute.toLocations().mapNotNull { it.point }
    val driveActualDetourPoints = trip.actualRoute?.toLocations()?.mapNotNull { it.point }

    if (lowDetail) {
        // Dark grey without a driver, light grey with one, and no markers are drawn afterwards.
        val poly = drawPolyline(drivePlannedDetourPoints, if (driverUser == null) R.color.sr_dark_grey else R.color.sr_light_grey)
        poly.zIndex(-1F)
        addClickableItem(poly)
        return
    }
    drawPolyline(drivePlannedDetourPoints, R.color.map_transport_route_ahead, widthFat, dashPattern).apply { zIndex(-1F) }.also {
        addClickableItem(it)
    }

    driveActualDetourPoints?.apply {
        drawPolyline(driveActualDetourPoints, R.color.map_transport_route_done, widthFat).also {
            addClickableItem(it)
        }
    }

    // The reached pickup pin uses z -0.99, so it draws just above the planned pin at -1.
    drawMarker(drivePickUp, R.drawable.icon_pickup_point_off, -1F, 0.5F, 1F)
    driveePickUp?.let {
        drawMarker(driveePickUp, R.drawable.icon_pickup_point_on, -0.99F, 0.5F, 1F)
    }

    drivePlannedRoutePoints.filterNot { it.isWaypoint }.forEachIndexed { index, p ->
        drawTextMarker(p, R.drawable.icon_destination_marker_off, (index + 1).toString())
    }
    // Only odd-indexed non-waypoint actual points get markers, renumbered from 1, so [p0, p1, p2,
    // p3] labels p1 as 1 and p3 as 2.
    driveActualRoutePoints?.filterNot { it.isWaypoint }?.filterIndexed { index, p -> index % 2 == 1 }?.forEachIndexed { index, p ->
        drawTextMarker(p, R.drawable.icon_destination_marker_on, (index + 1).toString())
    }
}
