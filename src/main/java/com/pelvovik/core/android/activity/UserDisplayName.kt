/*
 * Returns the user's display name as a reusable function object.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.User

object UserDisplayName : (User) -> String {

    override fun invoke(it: User): String = it.displayName()
}
