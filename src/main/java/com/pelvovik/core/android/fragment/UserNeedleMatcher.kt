/*
 * Matches a user when the needle appears anywhere in their display name, ignoring case.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.model.entity.User

internal object UserNeedleMatcher : (User, String) -> Boolean {
    override fun invoke(user: User, needle: String) = user.displayName().contains(needle, ignoreCase = true)
}
