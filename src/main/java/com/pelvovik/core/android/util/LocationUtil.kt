/*
 * Geographic helpers for the map layer: great-circle distance and bearing between coordinates,
 * bounding boxes around a point, readable distance and rough travel-time strings, plus conversions
 * between map LatLng and Marker values and the app's Point, Location and PatrolLocation entities.
 * Distance work goes through the haversine function, which distanceTo and getDurationForRoute
 * reuse. The centre-of-mass helpers convert to Point lists and hand the calculation to
 * MapGeometry. None of the functions keep state, so they can be called in any order.
 */
package com.pelvovik.core.android.util

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.SphericalUtil
import com.pelvovik.core.android.maps.MapGeometry
import com.pelvovik.core.android.model.entity.Location
import com.pelvovik.core.android.model.entity.PatrolDefinition
import com.pelvovik.core.android.model.entity.Point
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Uses the haversine formula on a sphere of radius 6371 km: a is the squared half-chord and c the
 * central angle in radians, so two points one degree of latitude apart on the same meridian come
 * out at about 111,195 m.
 */
fun calculateDistanceInMeters(startPoint: LatLng, endPoint: LatLng): Double {
    val lat1 = startPoint.latitude
    val lat2 = endPoint.latitude
    val lon1 = startPoint.longitude
    val lon2 = endPoint.longitude

    val latDistance = Math.toRadians(lat2 - lat1)
    val lonDistance = Math.toRadians(lon2 - lon1)
    val a = (Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
            + (Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
            * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2)))
    val c = 2 * asin(sqrt(a))
    return 6371 * c * 1000 // convert to meters
}

// Calculates the number of meters covered by the given screen size in pixels at a zoom level and latitude
fun calculateMetersForZoomLevel(zoomLevel: Double, screenSizeInPixels: Double, latitude: Double): Double =
        screenSizeInPixels * 156543.03392 * cos(latitude * PI / 180) / 2.0.pow(zoomLevel)

/**
 * Offsets the centre by distanceInMeters toward headings 0, 90, 180 and 270 degrees (clockwise
 * from north) and builds the smallest box holding those four points, so the box is about twice the
 * distance across in each direction.
 */
fun LatLng.getBoundsForDistance(distanceInMeters: Double): LatLngBounds {
    val center = this
    val boundsBuilder = LatLngBounds.builder()

    val westside = 270.0
    val southside = 180.0
    val eastside = 90.0
    val northside = 0.0

    listOf(northside, eastside, southside, westside).forEach {
        boundsBuilder.include(SphericalUtil
                .computeOffset(center, distanceInMeters, it)
        )
    }

    return boundsBuilder.build()
}

/**
 * Values of 100 m or more are shown in kilometres with at most one decimal, e.g. 2500 gives 2.5km.
 * Smaller values are truncated to whole metres, e.g. 42.9 gives 42m. The decimal separator follows
 * the default locale.
 */
fun getDistanceString(distanceInMeters: Double): String {
    val numberFormat = NumberFormat.getInstance()
    if (numberFormat is DecimalFormat) {
        numberFormat.applyPattern("#.#")
    }
    return when {
        distanceInMeters >= 100 -> {
            val distanceInKilometers = distanceInMeters / 1000
            String.format("%skm", numberFormat.format(distanceInKilometers))
        }
        else -> {
            String.format("%sm", distanceInMeters.toInt())
        }
    }
}

/**
 * Returns the centre of the bounding box of the two points rather than a point on the great circle
 * between them.
 */
fun getMidPoint(startPoint: LatLng, endPoint: LatLng): LatLng =
        LatLngBounds.builder().include(startPoint).include(endPoint).build().center

/**
 * Stretches the straight-line distance by a road factor (1.0 up to 2000 m, 1.35 above 2000 m, 1.25
 * from 5000 m) and divides by 40 km/h: 3000 m becomes 4050 m, and 243000 / 1000 / 40 gives 6.075
 * minutes.
 */
fun getDurationForDistanceInMinutes(distanceInMeters: Double): Double {
    val distanceRoadMultiplier: Double = when {
        distanceInMeters >= 5000 -> 1.25
        distanceInMeters > 2000 -> 1.35
        else -> 1.00
    }
    val netFigure: Double = distanceInMeters * distanceRoadMultiplier
    val figureInMinutes: Double = netFigure * TimeUnit.HOURS.toMinutes(1)
    val speedInKph = 40
    return figureInMinutes / 1000 / speedInKph
}

/**
 * Applies no road factor and rounds to whole minutes: 10000 m at 40 km/h gives 15.
 */
fun getDurationForRoute(origin: LatLng, destination: LatLng): String {
    val distanceInMeters = calculateDistanceInMeters(origin, destination)
    val timeInMinutes = distanceInMeters * 60 / 40000 // assume speed of 40 km/h
    return String.format("%.0f", timeInMinutes)
}

/**
 * Returns the direction to other as a mathematical angle in radians, counterclockwise from east,
 * because the north component is passed as atan2's first argument and the east component as its
 * second.
 */
fun LatLng.angleTo(other: LatLng): Double {
    val startLat = Math.toRadians(this.latitude)
    val startLon = Math.toRadians(this.longitude)
    val destLat = Math.toRadians(other.latitude)
    val destLon = Math.toRadians(other.longitude)

    return atan2(cos(startLat) * sin(destLat) - sin(startLat) * cos(destLat) * cos(startLon - destLon),
            sin(destLon - startLon) * cos(destLat))
}

/**
 * Converts angleTo into degrees clockwise from north, giving results from -90 up to below 270: due
 * east gives 90 and due west gives -90.
 */
fun LatLng.bearingTo(other: LatLng): Double = (PI / 2 - this.angleTo(other)) * (180 / PI)

fun LatLng.distanceTo(other: LatLng) = calculateDistanceInMeters(this, other)

/**
 * Adds degrees component-wise, treating the second LatLng as an offset; the LatLng constructor
 * clamps latitude and wraps longitude.
 */
fun LatLng.add(vec: LatLng): LatLng = LatLng(this.latitude + vec.latitude, this.longitude + vec.longitude)

fun LatLng.subtract(vec: LatLng): LatLng = LatLng(this.latitude - vec.latitude, this.longitude - vec.longitude)

/**
 * Shifts every point of a shape by the same offset and keeps their order.
 */
fun List<LatLng>.add(vec: LatLng): List<LatLng> = this.map { it.add(vec) }

fun List<LatLng>.subtract(vec: LatLng): List<LatLng> = this.map { it.subtract(vec) }

// Points
fun List<Point>.toLatLngs(): List<LatLng> = this.map { it.toLatLng() }

/**
 * centreOfMassInLatLng and centreOfMass reuse this same MapGeometry calculation by converting to
 * and from Point.
 */
fun List<Point>.centreOfMassInPoint(): Point = MapGeometry.centreOfMass(this)

fun List<Point>.centreOfMassInLatLng(): LatLng = this.centreOfMassInPoint().toLatLng()

fun LatLng.toPoint(): Point = Point(this.latitude, this.longitude)

fun List<LatLng>.toPoints(): List<Point> = this.map { it.toPoint() }

fun List<LatLng>.centreOfMass(): Point = MapGeometry.centreOfMass(this.toPoints())

// Markers
fun Marker.toPoint(): Point = this.position.toPoint()

fun List<Marker>.markersToPoints(): List<Point> = this.map { it.toPoint() }

// Locations
fun PatrolDefinition.PatrolLocation.toLocation(): Location =
        Location(address = this.address, point = this.point, timestamp = this.timestamp)

/**
 * Copies address, point and timestamp field for field, so converting to Location and back with
 * toPatrolLocation keeps those three fields.
 */
fun List<PatrolDefinition.PatrolLocation>.toLocations(): List<Location> =
        this.map { it.toLocation() }

fun Location.toPatrolLocation(): PatrolDefinition.PatrolLocation =
        PatrolDefinition.PatrolLocation(address = this.address, point = this.point, timestamp = this.timestamp)

fun List<Location>.toPatrolLocations(): List<PatrolDefinition.PatrolLocation> =
        this.map { it.toPatrolLocation() }
