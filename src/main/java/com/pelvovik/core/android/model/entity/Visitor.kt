/*
 * Visitor record whose fields are all nullable with null defaults; only id can be reassigned, and
 * getDisplayName joins the two name parts.
 */
package com.pelvovik.core.android.model.entity

data class Visitor(
    var id: String? = null,
    val visitorType: String? = null,

    val vehicleRegistration: String? = null,
    val photoUrl: String? = null,
    val identificationUrl: String? = null,
    val phone: PhoneNumber? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val photoBase64: String? = null,
    val identificationBase64: String? = null,
    val company: String? = null,
) {
    fun getDisplayName(): String {
        // A missing part becomes empty but the space stays, so firstName "Ann" with no lastName
        // gives "Ann ".
        return "${firstName ?: ""} ${lastName ?: ""}"
    }
}
