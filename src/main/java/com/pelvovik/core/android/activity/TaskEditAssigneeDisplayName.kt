/*
 * Label function for assignee lists, which uses each user's displayName().
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.User

object TaskEditAssigneeDisplayName : Function1<User, String> {
    override fun invoke(it: User) = it.displayName()
}
