package com.pelvovik.core.android.model.entity

import java.util.Date

/**
 * The location of where the user is at the time of
 * the submission
 *
 * @property address an address of the location
 * @property ellipse location region as an ellipse
 * @property point location as a point
 * @property polygon location region as a polygon
 * @property timestamp time of the location capture
 */
data class Location(
    val address: String? = null,
    val ellipse: Ellipse? = null,
    val point: Point? = null,
    val polygon: Polygon? = null,
    val timestamp: Date? = Date()
) {
    /**
     * Whether Location is a region
     *
     * Returns
     * `true` if it's a region and `false` if it's a point
     */
    val isRegion: Boolean
        get() = (ellipse != null || polygon != null)

    /**
     * Returns address or formatted lat/lng string.
     *
     * Priority:
     *  1) address if not blank
     *  2) point if present
     *  3) polygon centre of gravity if present
     *  4) ellipse centre if present
     */
    fun addressOrLatLng(): String? {
        if (!address.isNullOrBlank()) {
            return address
        }

        // The fallback order is point, then polygon centre, then ellipse centre. A point therefore
        // wins even when a region is also present.
        val pt = point
            ?: polygon?.centreOfGravity
            ?: ellipse?.centre

        if (pt == null) {
            return null
        }

        // If either coordinate is missing, the result is null rather than a half-filled string.
        val lat = pt.latitude ?: return null
        val lng = pt.longitude ?: return null

        // Latitude 51.5 and longitude -0.12 give "(51.50000, -0.12000)". The format uses the
        // default locale, so some locales print decimal commas.
        return "(${"%.5f".format(lat)}, ${"%.5f".format(lng)})"
    }

    /**
     * Only the point is changed. A region-only location is returned as the same instance.
     */
    fun withJitter(): Location {
        val pt = point ?: return this

        return copy(point = pt.withJitter())
    }

    /**
     * Location region as a polygon
     *
     * @property points location region points
     * @property centreOfGravity location's center
     */
    data class Polygon(
        val points: List<Point>? = null,
        val centreOfGravity: Point? = null
    )
}
