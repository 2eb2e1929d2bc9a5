/*
 * On a successful cancellation, ignores the response body and tells the fragment the trip was
 * cancelled.
 */
package com.pelvovik.core.android.fragment

import okhttp3.ResponseBody

internal class CancelTripSuccessHandler(private val fragment: HomeFragment) : (ResponseBody) -> Unit {
    override fun invoke(cancellation: ResponseBody) = fragment.tripWasCancelled()
}
