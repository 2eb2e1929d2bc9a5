/*
 * Holds a dashboard response: an optional date range and its items, all nullable.
 */
package com.pelvovik.core.android.model.network

import java.util.Date

data class PatrolDashboard(
        val fromDate: Date? = null,
        val toDate: Date? = null,
        val dashboardItems: List<PatrolDashboardItem>? = null
)
