/*
 * Holds one dashboard count for a role and a user status, and every field is optional.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.Role
import com.pelvovik.core.android.model.entity.User

data class UserDashboardItem(
        val count: Int? = null,
        val role: Role? = null,
        val status: User.Operational.Status? = null
)
