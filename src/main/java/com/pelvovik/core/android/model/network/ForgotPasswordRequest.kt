package com.pelvovik.core.android.model.network

/**
 * Request body asking for a password reset for the account with this e-mail address.
 */
data class ForgotPasswordRequest(
        val email: String
)
