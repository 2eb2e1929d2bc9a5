/*
 * Shows a 24-hour time dialog that works as an hours-and-minutes duration picker and converts
 * between seconds and the dialog's fields.
 */
package com.pelvovik.core.android.activity

import android.app.Activity
import android.app.TimePickerDialog
import android.widget.TimePicker
import com.pelvovik.core.android.R

class PickDurationActivity {

    class Builder : TimePickerDialog.OnTimeSetListener {
        var seconds: Int = 0
        var onSuccess: (seconds: Int) -> Unit = {}

        private val secondsInMinute = 60
        private val secondsInHour = 60 * secondsInMinute

        fun startFrom(activity: Activity) {
            if (seconds < 0) seconds = 0
            val hours = seconds / secondsInHour
            // For example, 5430 seconds gives 1 hour and 30 minutes. The leftover 30 seconds are
            // dropped, so confirming returns 5400.
            val minutes = (seconds - hours * secondsInHour) / secondsInMinute
            TimePickerDialog(activity, R.style.DatePickerDialogTheme, this, hours, minutes, true).show()
        }

        override fun onTimeSet(view: TimePicker?, hour: Int, minute: Int) {
            onSuccess(hour * secondsInHour + minute * secondsInMinute)
        }
    }
}
