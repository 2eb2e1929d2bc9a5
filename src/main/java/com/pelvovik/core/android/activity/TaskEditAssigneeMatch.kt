/*
 * Search predicate for the assignee picker, which passes the typed needle to User.matches.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.User

object TaskEditAssigneeMatch : Function2<User, String, Boolean> {
    override fun invoke(it: User, needle: String) = it.matches(needle)
}
