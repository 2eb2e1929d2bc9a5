/*
 * Pairs a required phone number with an optional one-time code.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.PhoneNumber

data class VerifyPhoneRequest(
        val phoneNumber: PhoneNumber,
        val otp: String? = null
)
