/*
 * Carries a one-time password as the only field of a request body.
 */
package com.pelvovik.core.android.model.network

data class OtpRequest (
        val otp: String
)
