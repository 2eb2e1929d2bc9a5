/*
 * When a trip abort succeeds, confirms it in a snack bar and then asks the trip manager to reload
 * trips.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.R
import okhttp3.ResponseBody

internal class TripAbortSuccessHandler(
    private val fragment: HomeFragment
) : (ResponseBody) -> Unit {
    override fun invoke(it: ResponseBody) {
        fragment.showSnackBar(fragment.getString(R.string.label_trip_aborted))
        fragment.tripManager.refreshTrips()
    }
}
