/*
 * Applies a newly chosen timesheet filter: stores it on the activity, calls updateFilter, then
 * reloads the first page.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.helper.TimesheetFilter

internal class TimesheetFilterHandler(private val activity: AttendanceTrackingActivity) :
    (TimesheetFilter) -> Unit {
    override fun invoke(it: TimesheetFilter) {
        activity.filter = it
        activity.updateFilter()
        activity.pagedLoader.requestFirstPage()
    }
}
