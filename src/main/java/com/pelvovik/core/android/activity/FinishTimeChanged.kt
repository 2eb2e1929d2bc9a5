/*
 * Checks a picked finish time against the event's start time, then either shows an error snackbar
 * or stores the time in the activity's event.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.R
import java.util.Date

internal class FinishTimeChanged(private val activity: IncidentReportActivity) : Function1<Date, Unit> {
    override fun invoke(it: Date) {
        // Equal times are accepted, since after is strict.
        if (activity.event.general?.eventStartTime != null && activity.event.general?.eventStartTime!!.after(it)) {
            activity.showSnackBar(R.string.error_chosen_finish_time_is_before_start_time)
        } else {
            activity.event = activity.event.copy(general = activity.event.general?.copy(eventFinishTime = it))
        }
    }
}
