/*
 * Shows a fixed no-route message on the fragment for any route error, without looking at the
 * error.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.R

internal class RouteErrorHandler(private val fragment: HomeFragment) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) = fragment.showSnackBar(R.string.trip_no_trip_rout_error_label)
}
