/*
 * Writes a shift's date and worked time into the activity title and shows or hides the break
 * duration line. The date comes from the list item given at construction, while the elapsed and
 * break times come from the shift passed on each call.
 */
package com.pelvovik.core.android.activity

import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Shift
import com.pelvovik.core.android.model.entity.ShiftListItem
import com.pelvovik.core.android.model.entity.breakDuration
import com.pelvovik.core.android.util.DateUtil
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.visibleOrGone
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class ShiftTitleUpdater(
    private val activity: AttendanceTrackingActivity,
    private val topShiftItem: ShiftListItem
) : (Shift) -> Unit {
    override fun invoke(shift: Shift) {

        // Worked seconds are the wall-clock seconds since the start minus the breaks. For example,
        // a shift that started 3600 s ago with 600 s of break gives 3000.
        val elapsedSeconds = (Date().time - shift.startTime.time) / 1000 - shift.breakDuration()
        val elapsed = DateUtil.humanDurationString(elapsedSeconds)
        // A null or blank duration string falls back to showing 0m.
        val titleSuffix = if (elapsed.isNullOrBlank()) " - 0m" else " - $elapsed"

        activity.findViewById<TextView>(R.id.titleTextView)
            .text =
            SimpleDateFormat(
                "dd/MMM/yyyy",
                Locale.getDefault()
            ).format(topShiftItem.startTime) + titleSuffix

        val breakDurationSeconds = shift.breakDuration()

        // A zero break hides the line instead of showing a zero value.
        if (breakDurationSeconds != 0L) {
            activity.findViewById<TextView>(R.id.breakDurationTextView)
                .setTextOrGone(
                    activity.getString(
                        R.string.break_duration_value_label,
                        DateUtil.humanDurationString(breakDurationSeconds) ?: "0m"
                    )
                )
        } else {
            activity.findViewById<TextView>(R.id.breakDurationTextView).visibleOrGone(
                false
            )
        }
    }
}
