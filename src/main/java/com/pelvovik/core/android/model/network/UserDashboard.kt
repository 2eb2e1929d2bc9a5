package com.pelvovik.core.android.model.network

/**
 * User dashboard object.
 *
 */
data class UserDashboard (
    val dashboardItems: List<UserDashboardItem>? = null
)
