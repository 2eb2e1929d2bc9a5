/*
 * Search predicate that matches a user whose display name contains the needle, ignoring letter
 * case.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.User

object AssignEventFilter : (User, String) -> Boolean {

    override fun invoke(it: User, needle: String): Boolean =
        it.displayName().contains(needle, true)
}
