/*
 * Enumerates the dashboard kinds, one constant each, with no data or behaviour attached.
 */
package com.pelvovik.core.android.model.entity

enum class DashboardType {
    CLEANING,
    MAINTENANCE,
    SITE_PATROL,
    PERSONNEL,
    SECURITY
}
