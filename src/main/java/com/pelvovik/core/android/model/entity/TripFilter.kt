/*
 * Holds optional trip criteria and tests a trip type against all of them; every criterion must
 * hold for a match.
 */
package com.pelvovik.core.android.model.entity

data class TripFilter(
    val securityCompanyNames: List<String> = emptyList(),
    val serviceTypes: List<String> = emptyList(),
    val vehicleTypes: List<String> = emptyList(),
    val unmarked: Boolean = false,
    val armed: Boolean = false
) {
    fun matches(it: Trip.Type): Boolean {
        // An empty list imposes no restriction; otherwise the type's value must appear in it
        // exactly.
        val c1 = securityCompanyNames.isEmpty() || securityCompanyNames.contains(it.securityCompanyName)
        val c2 = vehicleTypes.isEmpty() || vehicleTypes.contains(it.vehicleType)
        val c3 = serviceTypes.isEmpty() || serviceTypes.contains(it.serviceType)
        val c4 = !armed || it.armed
        val c5 = !unmarked || it.unmarked
        return c1 && c2 && c3 && c4 && c5
    }
}
