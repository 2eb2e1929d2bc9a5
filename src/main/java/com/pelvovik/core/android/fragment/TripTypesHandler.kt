/*
 * Shows the trip summary for the route fixed at construction, together with each list of trip
 * types received.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.model.entity.Trip

internal class TripTypesHandler(
    private val fragment: HomeFragment,
    private val route: Trip.Route
) : (List<Trip.Type>) -> Unit {
    override fun invoke(types: List<Trip.Type>) {
        fragment.showTripSummary(route, types)
    }
}
