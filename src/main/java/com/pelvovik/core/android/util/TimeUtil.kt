/*
 * Time formatting helpers: a fixed server timestamp pattern and a compact day, hour and minute
 * string built from a minute count.
 */
package com.pelvovik.core.android.util

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

val serverDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)

fun minutesForOneOf(timeUnit: TimeUnit) = timeUnit.toMinutes(1)

/**
 * Splits the count into days, leftover hours and leftover minutes, leaving out zero parts: 1500
 * gives "1d 1hr", and 0 gives "0min".
 */
fun getTimeStringFromMinutes(timeInMinutes: Long): String {
    val days = TimeUnit.MINUTES.toDays(timeInMinutes)
    val hours = TimeUnit.MINUTES.toHours(timeInMinutes % minutesForOneOf(TimeUnit.DAYS))
    val minutes = timeInMinutes % minutesForOneOf(TimeUnit.HOURS)

    val timeString = StringBuilder().apply {
        if (days > 0) append("$days" + "d")
        if (hours > 0) append(" $hours" + "hr")
        if (minutes > 0) append(" $minutes" + "min")
    }.toString()

    return timeString.ifBlank { "0min" }
}
