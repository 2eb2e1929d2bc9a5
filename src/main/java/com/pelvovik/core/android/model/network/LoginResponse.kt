/*
 * Pairs a logged-in user with a token; either may be null.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.User

data class LoginResponse(
    val user: User? = null,
    val token: String? = null
)
