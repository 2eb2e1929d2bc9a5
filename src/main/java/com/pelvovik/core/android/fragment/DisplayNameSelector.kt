/*
 * Function object that maps a user to the text from displayName().
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.model.entity.User

internal object DisplayNameSelector : (User) -> String {
    override fun invoke(user: User) = user.displayName()
}
