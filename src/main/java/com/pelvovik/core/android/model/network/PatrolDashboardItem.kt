/*
 * Nullable count, scheduled count, date, name and severity fields, each defaulting to null.
 */
package com.pelvovik.core.android.model.network

import java.util.Date

data class PatrolDashboardItem(
    val count: Int? = null
,    val date: Date? = null
,    val itemName: String? = null
,    val scheduledCount: Int? = null
,    val severityRating: String? = null
)
