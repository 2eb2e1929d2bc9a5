/*
 * Returns the user's photo URL, or null when the user has no general section.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.User

object UserPhotoUrl : (User) -> String? {

    override fun invoke(it: User): String? = it.general?.photoUrl
}
