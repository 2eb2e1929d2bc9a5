/*
 * Holds login credentials plus app and version; each field is nullable and defaults to null.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.App

data class LoginRequest(
        val email: String? = null,
        val password: String? = null,
        val app: App? = null,
        val appVersion: String? = null
)
