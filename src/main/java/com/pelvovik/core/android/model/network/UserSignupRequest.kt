/*
 * Carries the sign-up details sent by the signup call, and every field may be null.
 */
package com.pelvovik.core.android.model.network

data class UserSignupRequest(
        val id: String? = null,
        val firstName: String? = null,
        val lastName: String? = null,
        val email: String? = null,
        val password: String? = null
)
