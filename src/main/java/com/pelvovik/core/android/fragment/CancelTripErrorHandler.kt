/*
 * Shows a fixed could-not-cancel message for any trip cancellation error, without looking at the
 * error.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.R

internal class CancelTripErrorHandler(private val fragment: HomeFragment) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) = fragment.showSnackBar(R.string.could_not_cancel_trip_label)
}
