/*
 * Records one status value of any type T, with an optional time and user id.
 */
package com.pelvovik.core.android.model.entity

import java.util.Date

data class StatusAudit<T>(
    val timestamp: Date? = null,
    val status: T,
    val userId: String? = null
)
