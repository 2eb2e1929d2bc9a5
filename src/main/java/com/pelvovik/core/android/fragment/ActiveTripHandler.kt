/*
 * Takes the first trip in a list and either moves the fragment to after-trip mode or makes that
 * trip active in the trip manager.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.model.entity.Trip

internal class ActiveTripHandler(
        private val fragment: HomeFragment) : (List<Trip>) -> Unit {
    override fun invoke(trips: List<Trip>) {
        // An empty list does nothing.
        trips.firstOrNull()?.also {
            if (it.isResolved())
                fragment.moveToAfterTripMode(it)
            else
                fragment.tripManager.setActiveTrip(it)
        }
    }
}
