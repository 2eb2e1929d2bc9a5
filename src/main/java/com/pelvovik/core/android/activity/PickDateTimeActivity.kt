/*
 * Takes the user through a date dialog, a time dialog, or both in turn, then checks the combined
 * moment and passes it to onSuccess. The Builder is the listener for both dialogs. startFrom loads
 * the fields from date or the current time, each dialog callback stores its part, and
 * saveAndFinish writes them into the shared calendar. Unless inPast is set, the date dialog blocks
 * past days and saveAndFinish rejects past moments.
 */
package com.pelvovik.core.android.activity

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.widget.DatePicker
import android.widget.TimePicker
import com.pelvovik.core.android.R
import java.util.Calendar
import java.util.Date

class PickDateTimeActivity {

    class Builder : DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

        private lateinit var activity: Activity
        var date: Date? = null
        var pickDate: Boolean = true
        var pickTime: Boolean = true
        var onSuccess: (Date) -> Unit = {}
        var inPast: Boolean = false
        var minDate: Date? = null

        /**
         * These five starting values are overwritten by startFrom before any dialog opens.
         */
        private var year = 2020
        private var month = 2
        private var day = 19
        private var hour = 12
        private var minute = 23
        /**
         * Holds the time of construction, so that becomes the starting point when date is null.
         */
        private val calendar = Calendar.getInstance()

        fun startFrom(activity: Activity) {
            this.activity = activity
            date?.let { calendar.time = it }
            year = calendar.get(Calendar.YEAR)
            month = calendar.get(Calendar.MONTH)
            day = calendar.get(Calendar.DAY_OF_MONTH)
            // A date-only pick starts at midnight, 00:00.
            hour = if (pickTime) calendar.get(Calendar.HOUR_OF_DAY) else 0
            minute = if (pickTime) calendar.get(Calendar.MINUTE) else 0

            if (pickDate) pickDate() else pickTime()
        }

        private fun pickDate() {
            val datePicker = DatePickerDialog(activity, R.style.DatePickerDialogTheme, this, year, month, day)
            // Limit the range of the input
            if (!inPast) datePicker.datePicker.minDate = Date().time
            // An explicit minDate replaces the today limit set just above, even when it is
            // earlier.
            minDate?.let { datePicker.datePicker.minDate = it.time }
            datePicker.show()
        }

        private fun pickTime() {
            // The final false asks for a 12-hour clock with AM/PM.
            val timePicker = TimePickerDialog(activity, R.style.DatePickerDialogTheme, this, hour, minute, false)
            timePicker.show()
        }

        /**
         * Tolerance in milliseconds, so a time picked a few minutes ago still passes the past
         * check.
         */
        private val threshold = 5 * 60 * 1000 // 5 minutes

        override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
            hour = hourOfDay
            this.minute = minute
            saveAndFinish()
        }

        override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
            this.year = year
            this.month = month
            day = dayOfMonth
            // With both pickers on, the chosen date leads straight into the time dialog. month
            // stays zero-based, as Calendar uses it.
            if (pickTime) pickTime() else saveAndFinish()
        }

        private fun saveAndFinish() {
            calendar.set(year, month, day, hour, minute, 0)
            // A time more than five minutes past (or, with pickTime off, a day before today) only
            // shows a snackbar when the activity is an SRBaseActivity; onSuccess is never called.
            val limit = if (pickTime) Date().time - threshold else Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            if (!inPast && calendar.time.time < limit) {
                (activity as? SRBaseActivity)
                        ?.showSnackBar(activity.getString(R.string.error_time_in_past))
            } else {
                onSuccess(calendar.time)
            }
        }
    }
}
