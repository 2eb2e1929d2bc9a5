/*
 * Server error body that doubles as a Throwable, so it can travel through error paths with detail
 * as its message.
 */
package com.pelvovik.core.android.model.network

data class APIError(
    val status: Int? = null,
    val code: String? = null,
    val title: String? = null,
    val detail: String? = null,
    val data: Map<String, String>? = null
) : Throwable(detail) {
    /**
     * Falls back to a fixed text when detail is null.
     */
    override fun getLocalizedMessage(): String = detail ?: "An error occurred."

    companion object {
        const val passInvalidForSite = "PASS_INVALID_FOR_SITE"
    }
}
