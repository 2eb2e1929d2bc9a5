/*
 * Describes a surface record with optional toGeo and fromGeo projective maps.
 * Homography.forMapping fits such a map to four point pairs, after which x and y map any (u, v).
 */
package com.pelvovik.core.android.model.entity

import com.pelvovik.core.android.helper.GaussianElimination

data class Surface(
    val id: String? = null,
    val name: String? = null,
    val archived: Boolean? = null,
    val description: String? = null,
    val toGeo: Homography? = null,
    val fromGeo: Homography? = null,
    val imageUrl: String? = null
) {
    /**
     * The defaults form the identity: g = h = 0 makes the denominator 1, so x(u, v) = u and y(u,
     * v) = v.
     */
    data class Homography(
        val a: Double = 1.0,
        val b: Double = 0.0,
        val c: Double = 0.0,
        val d: Double = 0.0,
        val e: Double = 1.0,
        val f: Double = 0.0,
        val g: Double = 0.0,
        val h: Double = 0.0
    ) {
        /**
         * A zero denominator gives Infinity or NaN from Double division, not an exception.
         */
        fun x(u: Double, v: Double) = (a * u + b * v + c) / (g * u + h * v + 1.0)
        fun y(u: Double, v: Double) = (d * u + e * v + f) / (g * u + h * v + 1.0)
        /**
         * The default identity is not zero, since a = e = 1.
         */
        fun isZero() = a == 0.0 && b == 0.0 && c == 0.0 && d == 0.0 && f == 0.0 && e == 0.0 && g == 0.0 && h == 0.0

        companion object {
            // Builds the 8x8 system mapping four source points (u) onto four target points (x)
            // and solves it for the eight projective coefficients.
            fun forMapping(u: DoubleArray, x: DoubleArray): Homography {
                val A = Array(8) { DoubleArray(0) }

                // Each point yields two rows from x*(g*u + h*v + 1) = a*u + b*v + c and its y
                // twin. Both arrays hold interleaved pairs and need eight entries.
                A[0] = doubleArrayOf(u[0], u[1], 1.0, 0.0, 0.0, 0.0, -x[0] * u[0], -x[0] * u[1])
                A[1] = doubleArrayOf(0.0, 0.0, 0.0, u[0], u[1], 1.0, -x[1] * u[0], -x[1] * u[1])
                A[2] = doubleArrayOf(u[2], u[3], 1.0, 0.0, 0.0, 0.0, -x[2] * u[2], -x[2] * u[3])
                A[3] = doubleArrayOf(0.0, 0.0, 0.0, u[2], u[3], 1.0, -x[3] * u[2], -x[3] * u[3])
                A[4] = doubleArrayOf(u[4], u[5], 1.0, 0.0, 0.0, 0.0, -x[4] * u[4], -x[4] * u[5])
                A[5] = doubleArrayOf(0.0, 0.0, 0.0, u[4], u[5], 1.0, -x[5] * u[4], -x[5] * u[5])
                A[6] = doubleArrayOf(u[6], u[7], 1.0, 0.0, 0.0, 0.0, -x[6] * u[6], -x[6] * u[7])
                A[7] = doubleArrayOf(0.0, 0.0, 0.0, u[6], u[7], 1.0, -x[7] * u[6], -x[7] * u[7])

                // The targets x also serve as the right-hand side, and solution entries 0..7
                // become a..h.
                val a = GaussianElimination.gaussPartial(A, x)

                return Homography(
                    a = a[0],
                    b = a[1],
                    c = a[2],
                    d = a[3],
                    e = a[4],
                    f = a[5],
                    g = a[6],
                    h = a[7]
                )
            }
        }
    }
}
