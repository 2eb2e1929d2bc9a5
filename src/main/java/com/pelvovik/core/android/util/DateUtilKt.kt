/*
 * Date formatting and comparison helpers built on SimpleDateFormat; each call creates its own
 * formatter, so no formatter is shared between calls.
 */
package com.pelvovik.core.android.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

const val ONE_DAY_IN_MILLISECONDS = 60L * 60L * 24L * 1000L

fun Date.toFormattedString(format: String, locale: Locale): String {
    val df = SimpleDateFormat(format, locale)

    return df.format(this)
}

fun Date.toQueryString(addDay: Boolean = false): String {
    val newDate = if (addDay)
        Date(this.time + ONE_DAY_IN_MILLISECONDS)
    else
        this

    // The 'Z' is literal text, so the UTC zone set below is what makes the suffix true; addDay
    // shifts by exactly 24 hours of milliseconds.
    val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    df.timeZone = TimeZone.getTimeZone("UTC")

    return df.format(newDate)
}

fun Date.toHumanLongTimeString(): String {
    return this.toFormattedString("HH:mm", Locale.ENGLISH)
}

fun Date.toHumanLongTimeDateString(): String {
    return this.toFormattedString("HH:mm dd/MMM/yyyy", Locale.ENGLISH)
}

fun Date.toHumanLongDateString(): String {
    return this.toFormattedString("dd/MMM/yyyy", Locale.ENGLISH)
}

fun isWithinRange(startDate: Date?, endDate: Date?): Boolean {
    val now = Date()
    // A null bound counts as open, and a bound exactly equal to now still counts as within range.
    val happenedInTheFuture = startDate?.after(now) ?: false
    val happenedInThePast = endDate?.before(now) ?: false
    return !(happenedInTheFuture || happenedInThePast)
}

fun Date?.isEqual(date: Date?): Boolean {
    // Compares only the calendar day in the default time zone; two nulls are equal, and a single
    // null is not.
    val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    return if (this == null && date == null) true
    else if (this == null || date == null) false
    else dateFormat.format(this) == dateFormat.format(date)
}
