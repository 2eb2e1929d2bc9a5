package com.pelvovik.core.android.helper

import java.util.Date

/**
 * The attendance list's date range; the list sends both bounds with its requests.
 */
data class TimesheetFilter(
    val fromDate: Date? = null,
    val toDate: Date? = null
) {

    /**
     * A date range counts once even with both ends set.
     */
    fun count() = if (fromDate != null || toDate != null) 1 else 0
}
