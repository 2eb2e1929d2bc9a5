/*
 * Turns a centre, radii in metres and a rotation in degrees into latitude/longitude outlines.
 * Shapes are first built as offsets at the origin, then each point is rotated and moved to the
 * centre by translatedRotatedPoint, so all three public methods share one transform. A missing
 * radiusY reuses radiusX, giving a circle.
 */
package com.pelvovik.core.android.model.entity

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

data class Ellipse(
    val centre: Point?,
    val radiusX: Int?,
    val radiusY: Int? = null,
    val angle: Double? = 0.0
) {

    private fun unrotatedEllipseAtOrigin(): List<Point> {
        // Indices 0 to 101 with a step of 2π/101 put both the first and the last point at angle 0,
        // closing the ring with 102 points.
        return (0..101).map {
            unrotatedEllipsePointAtAngle(it * 2 * PI / 101)
        }
    }

    // Radii are in metres; 8.99462786704589e-06 converts metres to degrees
    private fun unrotatedEllipsePointAtAngle(theta: Double): Point {
        val xRadius = (radiusX ?: 0) * 8.99462786704589e-06
        val latRadius = (radiusY ?: radiusX ?: 0) * 8.99462786704589e-06
        return Point(latRadius * sin(theta), xRadius * cos(theta))
    }

    private fun unrotatedRectangleAtOrigin(): List<Point> {
        val xRadius = (radiusX ?: 0) * 8.99462786704589e-06
        val latRadius = (radiusY ?: radiusX ?: 0) * 8.99462786704589e-06
        // Five corners with the first repeated at the end so the outline closes.
        return listOf(
            Point(latRadius, xRadius),
            Point(latRadius, -xRadius),
            Point(-latRadius, -xRadius),
            Point(-latRadius, xRadius),
            Point(latRadius, xRadius)
        )
    }

    fun toPoints(): List<Point> = translatedRotatedPoints(unrotatedEllipseAtOrigin())

    fun toRectanglePoints(): List<Point> = translatedRotatedPoints(unrotatedRectangleAtOrigin())

    fun boundaryPointAtAngle(theta: Double): Point = translatedRotatedPoint(unrotatedEllipsePointAtAngle(theta))

    private fun translatedRotatedPoint(point: Point): Point {
        val xOrigin = centre?.longitude ?: 0.0
        val yOrigin = centre?.latitude ?: 0.0
        val lat = yOrigin * PI / 180
        // A degree of longitude shrinks with cos(latitude), so longitude offsets are divided by
        // it; at 60° latitude the offset doubles.
        val xScale = cos(lat)
        val rotationRad = (angle ?: 0.0) * PI / 180
        val rotationSin = sin(rotationRad)
        val rotationCos = cos(rotationRad)
        val pointLongitude = point.longitude ?: 0.0
        val pointLatitude = point.latitude ?: 0.0
        return Point(
            yOrigin + (pointLongitude * rotationSin) + (pointLatitude * rotationCos),
            xOrigin + ((pointLongitude * rotationCos) - (pointLatitude * rotationSin)) / xScale,
        )
    }

    private fun translatedRotatedPoints(points: List<Point>): List<Point> = points.map(::translatedRotatedPoint)
}
