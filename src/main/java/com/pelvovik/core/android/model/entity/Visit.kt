/*
 * Records one site visit and matches it against a search term by visitor display name or pass id,
 * ignoring case.
 */
package com.pelvovik.core.android.model.entity

import java.util.Date

data class Visit(
    val signerIn: User.General? = null,
    val signerOut: User.General? = null,
    val siteId: String? = null,
    val siteName: String? = null,
    val passId: String? = null,
    val visitor: Visitor? = null,
    val accessTime: Date? = null,
    val egressTime: Date? = null,
    val id: String? = null,
    val purpose: Purpose? = null,
    val destination: Destination? = null,
    val notes: String? = null
) {
    fun matches(needle: String?): Boolean {
        // Null, empty or whitespace-only terms match every visit, unlike UserMessage, where only
        // null does.
        if (needle.isNullOrBlank()) {
            return true
        }
        if (visitor?.getDisplayName()?.contains(needle, true) == true) {
            return true
        }
        if (passId?.contains(needle, true) == true) {
            return true
        }
        return false
    }
}
