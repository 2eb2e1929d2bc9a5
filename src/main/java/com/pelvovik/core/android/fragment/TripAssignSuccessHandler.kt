/*
 * When a trip assignment succeeds, shows a snack bar with the user's display name and then asks
 * the trip manager to reload trips.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Trip
import com.pelvovik.core.android.model.entity.User

internal class TripAssignSuccessHandler(
        private val user: User,
        private val fragment: HomeFragment) : (Trip) -> Unit {
    override fun invoke(it: Trip) {
        fragment.showSnackBar(fragment.getString(R.string.label_trip_assigned, user.displayName()))
        fragment.tripManager.refreshTrips()
    }
}
