/*
 * Gives a user's photo URL, or null when general or photoUrl is null.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.User

object TaskEditAssigneePhoto : (User) -> String? {
    override fun invoke(it: User) = it.general?.photoUrl
}
