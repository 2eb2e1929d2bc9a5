package com.pelvovik.core.android.model.network

import java.util.Date

/**
 * Task dashboard object.
 *
 */
data class TaskDashboard (
    val fromDate: Date? = null,
    val toDate: Date? = null,
    val dashboardItems: List<TaskDashboardItem>? = null
)
