/*
 * Checks a picked start time against the event's finish time, then either shows an error snackbar
 * or stores the time in the activity's event.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.R
import java.util.Date

internal class StartTimeChanged(private val activity: IncidentReportActivity) : Function1<Date, Unit> {
    override fun invoke(it: Date) {
        // Equal times are accepted, since before is strict.
        if (activity.event.general?.eventFinishTime != null && activity.event.general?.eventFinishTime!!.before(it)) {
            activity.showSnackBar(R.string.error_chosen_start_time_is_after_finish_time)
        } else {
            activity.event = activity.event.copy(general = activity.event.general?.copy(eventStartTime = it))
        }
    }
}
