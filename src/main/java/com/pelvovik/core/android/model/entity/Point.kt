package com.pelvovik.core.android.model.entity

import com.google.android.gms.maps.model.LatLng
import com.pelvovik.core.android.util.calculateDistanceInMeters

/**
 * A position on the globe.
 */
data class Point(

    /**
     * In degrees, from -90 to 90, where negative is south of the equator,
     * and positive is north of the equator.
     */
    val latitude: Double? = null,

    /**
     * In degrees, from -180 to 180, where negative is west of the prime
     * meridian, and positive is east of the prime meridian.
     */
    val longitude: Double? = null,

    /**
     * True if and only if this point denotes a way (or via) point.
     *
     */
    val isWaypoint: Boolean = false,

    /**
     * The radius of this point.
     */
    val radius: Double? = null,

    /**
     * In degrees, where the north is zero, and increases clockwise.
     *
     */
    val bearing: Double? = null

) {
    /**
     * Throws instead of defaulting, so a point with a missing coordinate never silently maps to
     * zero degrees.
     */
    fun toLatLng() = LatLng(this.latitude ?: throw Exception("Null latitude."), this.longitude ?: throw Exception("Null longitude."))
    /**
     * U is the longitude, the horizontal axis; it throws when longitude is null.
     */
    fun toU() = this.longitude ?: throw Exception("Null longitude.")
    /**
     * V is the latitude, the vertical axis; it throws when latitude is null.
     */
    fun toV() = this.latitude ?: throw Exception("Null latitude.")

    /**
     * Throws if either point lacks a latitude or longitude.
     */
    fun distanceTo(other: Point): Double = calculateDistanceInMeters(this.toLatLng(), other.toLatLng())

    /**
     * Returns null only when the other point is null; missing coordinates still throw.
     */
    fun distanceToOrNull(other: Point?) = other?.let { distanceTo(it) }

    fun hasLatLngOf(latLng: LatLng?): Boolean {
        if (latLng == null)
            return false
        // Two points count as the same position when they lie less than one metre apart, so tiny
        // coordinate differences still match.
        return calculateDistanceInMeters(toLatLng(), latLng) < 1.0
    }

    // Shifts latitude and longitude by up to 0.01 degrees each way
    fun withJitter(): Point = this.copy(
        latitude = (this.latitude ?: 0.0) - 0.01 + Math.random() * 0.02,
        longitude = (this.longitude ?: 0.0) - 0.01 + Math.random() * 0.02
    )

    /**
     * Every point that is not a waypoint counts as a check point.
     */
    val isCheckPoint: Boolean get() = !this.isWaypoint

    companion object {
        /**
         * The new point is always a check point with no radius or bearing.
         */
        fun fromLatLng(latLng: LatLng) = Point(
            latitude = latLng.latitude,
            longitude = latLng.longitude,
            isWaypoint = false,
            radius = null,
            bearing = null
        )
    }
}
