package com.pelvovik.core.android.model.network

import java.util.Date

/**
 * Task dashboard item.
 *
 */
data class TaskDashboardItem (
    val count: Int? = null,
    val date: Date? = null,
    val itemName: String? = null,
    val scheduledCount: Int? = null,
    val severityRating: String? = null
)
