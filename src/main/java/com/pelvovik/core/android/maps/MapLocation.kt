/*
 * Pairs a Location with a marker icon and an optional number label.
 */
package com.pelvovik.core.android.maps

import com.pelvovik.core.android.model.entity.Location

data class MapLocation(
    val location: Location,
    val icon: Int,
    val number: Int? = null)
