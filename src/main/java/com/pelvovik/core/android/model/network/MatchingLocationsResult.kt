/*
 * Pairs a query string with the locations it matched; both may be null.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.Location

data class MatchingLocationsResult(
    val query: String? = null,
    val locations: List<Location>? = null
)
