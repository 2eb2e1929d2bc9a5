/*
 * Gives a user's photo URL, or null when the general data or its URL is missing.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.model.entity.User

internal object PhotoUrlSelector : (User) -> String? {
    override fun invoke(user: User) = user.general?.photoUrl
}
