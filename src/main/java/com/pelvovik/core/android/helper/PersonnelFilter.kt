/*
 * Holds the chosen statuses, roles and departments, and keeps a user only when every non-empty
 * criterion matches.
 */
package com.pelvovik.core.android.helper

import com.pelvovik.core.android.model.entity.Role
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.util.overlaps

data class PersonnelFilter(
    val chosenStatuses: List<User.Operational.Status> = listOf(),
    val chosenRoles: List<Role> = listOf(),
    val departments: List<String> = listOf()
) {

    fun filter(users: List<User>) =
        users.filter { matches(it) }

    /**
     * Only statuses and roles are counted here. For example, one status plus three roles give 2.
     */
    fun count(): Int { // counts enabled filters, not filter items
        var count = 0
        if (chosenStatuses.isNotEmpty()) count++
        if (chosenRoles.isNotEmpty()) count++
        return count
    }

    /**
     * Status needs an exact match, while departments and roles need at least one overlap. Missing
     * operational or general data fails any enabled criterion.
     */
    private fun matches(user: User): Boolean {

        // nullsafe short circuit if enabled filter does not match ent
        if (chosenStatuses.isNotEmpty())
            if (!chosenStatuses.contains(user.operational?.status))
                return false
        if (departments.isNotEmpty())
            if (!(user.general?.departmentIds?.overlaps(departments) ?: false))
                return false
        if (chosenRoles.isNotEmpty())
            if (!(user.general?.roles?.overlaps(chosenRoles) ?: false))
                return false

        return true
    }

}
