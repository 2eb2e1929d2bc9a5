/*
 * Request body with the current and new password for a change.
 */
package com.pelvovik.core.android.model.network

data class UserChangePasswordRequest(
        val currentPassword: String? = null,
        val newPassword: String? = null
)
