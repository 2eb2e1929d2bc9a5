/*
 * Zone record with all-nullable fields, pairing a polygon boundary and current risk with its
 * region and security company ids and names.
 */
package com.pelvovik.core.android.model.entity

data class Zone(
    val archived: Boolean? = null,
    val boundary: Location.Polygon? = null,
    val currentRisk: Risk? = null,
    val id: String? = null,
    val name: String? = null,
    val regionId: String? = null,
    val regionName: String? = null,
    val securityCompanyId: String? = null,
    val securityCompanyName: String? = null,
)
