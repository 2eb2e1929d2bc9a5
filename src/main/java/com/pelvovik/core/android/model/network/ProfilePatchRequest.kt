/*
 * Every field defaults to null, so a caller can build the request with only the profile fields it
 * sets.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.PhoneNumber
import com.pelvovik.core.android.model.entity.User

data class ProfilePatchRequest(
    val firstName: String? = null,
    val lastName: String? = null,
    val phoneNumber: PhoneNumber? = null,
    val settings: User.Details.UserSettings? = null)
