/*
 * On a booked trip, clears the fragment's wait and trip dialog references, then makes the trip
 * active in its trip manager.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.model.entity.Trip

internal class BookTripSuccessHandler(private val fragment: HomeFragment) : (Trip) -> Unit {
    override fun invoke(trip: Trip) = with(fragment) {
        dialogWait = null
        dialogTrip = null
        tripManager.setActiveTrip(trip)
    }
}
