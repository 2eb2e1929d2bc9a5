package com.pelvovik.core.android.model.network

/**
 * Token renew response.
 *
 */
data class TokenRenewResponse(
        val token: String? = null
)
