package com.pelvovik.core.android.model.entity

import com.pelvovik.core.android.util.overlaps

/**
 * A geographic region.
 *
 */
data class Region(

    /**
     * True if and only if this region has been archived.
     *
     */
    val archived: Boolean = false,

    /**
     * The boundary polygon of this region.
     */
    val boundary: Location.Polygon? = null,

    val currentRisk: Risk? = null,
    val id: String? = null,
    val name: String? = null,
    val services: List<User.Details.Service>? = null,

    /**
     * The currency code of this region.
     */
    val currency: String? = null,

    val defaultSecurityCompanyId: String? = null,
    val defaultSecurityCompanyName: String? = null,

    /**
     * The default time zone string.
     */
    val defaultTimeZone: String? = null,

    /**
     * The language code associated with this region.
     */
    val language: String? = null,

    val manager: User? = null,
    val numZones: Int? = null,
    val welcomeInformation: String? = null,
    val zones: List<Zone>? = null

)   {

    /**
     * Null services are treated as an empty list, so a region without services has no transport.
     * True when any service is also listed in transportServices.
     */
    fun hasTransport() = (this.services ?: emptyList()).overlaps(User.Details.Service.transportServices)
}
