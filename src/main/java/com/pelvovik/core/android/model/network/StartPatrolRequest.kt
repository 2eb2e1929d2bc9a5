/*
 * Pairs an optional first patrol location with an optional patroller user.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.User

data class StartPatrolRequest(
    val firstLocation: StartPatrolLocation? = null,
    val patroller: User? = null
)
