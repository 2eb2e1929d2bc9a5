/*
 * Hands each received trip route to the fragment's getTypesForRoute.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.model.entity.Trip

internal class RouteTypesHandler(private val fragment: HomeFragment) : (Trip.Route) -> Unit {
    override fun invoke(route: Trip.Route) = fragment.getTypesForRoute(route)
}
