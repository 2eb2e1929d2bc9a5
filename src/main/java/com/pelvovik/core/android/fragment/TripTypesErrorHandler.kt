/*
 * Turns any error into the fragment's no-trip error; the throwable itself is not shown.
 */
package com.pelvovik.core.android.fragment

internal class TripTypesErrorHandler(private val fragment: HomeFragment) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) = fragment.showNoTripError()
}
