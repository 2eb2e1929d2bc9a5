/*
 * Request body pairing a patrol definition with the user assigned to patrol it; both may be null.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.PatrolDefinition
import com.pelvovik.core.android.model.entity.User

data class AssignPatrolRequest(
    val patrolDefinition: PatrolDefinition? = null,
    val patroller: User? = null
)
