/*
 * Describes a report sent by flagInappropriate, made of an optional Reason and an optional
 * free-text description.
 */
package com.pelvovik.core.android.model.network

data class FlagRequest(
    val reason: Reason? = null,
    val description: String? = null
) {
    enum class Reason {
        SPAM,
        OFFENSIVE,
        PRIVACY_VIOLATION,
        COPYRIGHT_VIOLATION,
        INACCURATE,
        OTHER
    }
}
