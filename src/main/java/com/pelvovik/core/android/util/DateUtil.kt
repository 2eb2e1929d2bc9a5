/*
 * Formats durations given in seconds and date windows into display strings.
 * humanWindowAndOrDuration builds its text from the toHumanLongTimeString and
 * toHumanLongDateString extensions and from humanDurationString, then picks a localized prefix
 * from string resources depending on which ends of the window are known.
 */
package com.pelvovik.core.android.util

import android.annotation.SuppressLint
import android.content.Context
import com.pelvovik.core.android.R
import java.util.Calendar
import java.util.Date

/**
 * Helper functions for formatting dates and durations.
 */
class DateUtil {
    companion object {

        /**
         * Provides a human friendly duration string
         */
        fun humanDurationString(duration:Long?):String? {
            // The input is taken as seconds, and anything below 60 yields null. For example, 5400
            // gives hours 1 and minutes 30, so "1h 30m".
            if(duration != null && duration >= 60){
                val hours = duration/3600
                val minutes = ((duration - (hours * 3600))/60)

                return (if(hours > 0) "${hours}h " else "") + if(minutes > 0) minutes.toString() + "m" else ""
            }
            return null
        }

        /**
         * Provides a user friendly time string
         */
        fun humanTimeString(duration:Int?):String? {
            // Also in seconds, but zero is accepted and minutes are padded to two digits. For
            // example, 3725 gives hours 1 and minutes 2, so "1:02".
            if(duration != null && duration >= 0){
                val hours = duration/3600
                val minutes = ((duration - (hours * 3600))/60)

                return hours.toString() + ":" + String.format("%02d", minutes)
            }

            return null
        }

        /**
         * Check if two dates are in the same day
         */
        @SuppressLint("DefaultLocale")
        fun isSameDay(date1: Date, date2: Date): Boolean {
            // Both calendars use the default time zone, so the day boundary is the device's local
            // midnight.
            val calendar1 = Calendar.getInstance()
            val calendar2 = Calendar.getInstance()
            calendar1.time = date1
            calendar2.time = date2

            // The year must match too, because the same day-of-year number recurs every year.
            return calendar1[Calendar.DAY_OF_YEAR] == calendar2[Calendar.DAY_OF_YEAR] && calendar1[Calendar.YEAR] == calendar2[Calendar.YEAR]
        }


        @SuppressLint("DefaultLocale")
        fun humanWindowAndOrDuration(
            startDate:Date?,
            endDate:Date?,
            duration:Int?,
            context:Context
        ):String?{

            val startTime = startDate?.toHumanLongTimeString()
            val startDateString = startDate?.toHumanLongDateString()
            val endTime = endDate?.toHumanLongTimeString()
            val endDateString = endDate?.toHumanLongDateString()

            val durationString = humanDurationString(duration?.toLong())

            //no date
            if(startDateString == null && endDateString == null){
                return durationString
            }

            //Date string
            val startDateStringCombined = if(startDateString == endDateString) "" else " $startDateString"
            var result = if(startDateString != null)
                "$startTime$startDateStringCombined" else ""

            if(startDateString != null && endDateString != null)
                result += " - "

            if(endDateString != null)
                result += "$endTime $endDateString"

            //Duration
            if(durationString != null)
                // This is reached only when at least one date is known, because the no-date case
                // already returned the bare duration above.
                result += " · " + durationString

            //Final result
            val prepend = if(startDateString != null && endDateString == null) {
                context.getString(R.string.task_list_scheduled_task_start_after)
            }
            else if(startDateString == null && endDateString != null){
                context.getString(R.string.task_list_scheduled_task_end_before)
            }
            else {
                ""
            }

            return prepend + result
        }
    }
}
