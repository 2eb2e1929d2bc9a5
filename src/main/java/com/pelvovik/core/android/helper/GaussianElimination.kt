/*
 * Solves a square linear system without changing its inputs. Each column first takes as pivot the
 * row with the largest absolute value, then rows below are eliminated to upper-triangular form,
 * and back substitution yields the solution. A must be n×n and non-singular, and b must hold n
 * values.
 */
package com.pelvovik.core.android.helper

import kotlin.math.abs

/**
 * Solves the linear system A·a = b by Gaussian elimination with partial pivoting.
 */
object GaussianElimination {
    fun gaussPartial(A: Array<DoubleArray>, b: DoubleArray): DoubleArray {
        val n = A.size
        // Rows are copied, so the caller's A and b stay as they were.
        val m = Array(n) { A[it].copyOf() }
        val v = DoubleArray(n) { b[it] }
        for (col in 0 until n) {
            // Among rows col to n-1, the one with the largest absolute value in this column
            // becomes the pivot. The range is never empty, so the !! holds.
            val pivot = (col until n).maxByOrNull { abs(m[it][col]) }!!
            m[col] = m[pivot].also { m[pivot] = m[col] }
            v[col] = v[pivot].also { v[pivot] = v[col] }
            for (row in col + 1 until n) {
                // Example: A = [[2,1],[4,3]], b = [3,7]. The rows swap, so [4,3] is the pivot. The
                // factor is 2/4 = 0.5, the second row becomes [0,-0.5] and v becomes [7,-0.5].
                val factor = m[row][col] / m[col][col]
                v[row] -= factor * v[col]
                // The loop starts at col because the earlier columns of these rows are already
                // zero.
                for (k in col until n) m[row][k] -= factor * m[col][k]
            }
        }
        val a = DoubleArray(n)
        // Continuing the example: a1 = -0.5 / -0.5 = 1, then a0 = (7 - 3·1) / 4 = 1.
        for (row in n - 1 downTo 0) {
            var sum = v[row]
            for (k in row + 1 until n) sum -= m[row][k] * a[k]
            a[row] = sum / m[row][row]
        }
        return a
    }
}
