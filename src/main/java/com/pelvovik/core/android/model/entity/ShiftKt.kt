/*
 * Turns shift state into Android drawable and string resource ids for status display, sorts
 * activities newest first and totals break time. For a Shift, the current status is the last
 * element of its activities list, so that list must be in ascending time order; a list from
 * sortByTime would yield the oldest activity instead. breakDuration also walks the list in order
 * and pairs breaks as it goes. JvmName fixes the name of the Java class that holds these
 * functions.
 */
@file:JvmName("ShiftKt")

package com.pelvovik.core.android.model.entity

import com.pelvovik.core.android.R

import java.util.Date

/**
 * A null item or null lastActivityType falls to else, giving the same new icon as UNKNOWN and
 * START_SHIFT. The Shift overload below keeps an identical table, so edit both together.
 */
fun ShiftListItem?.statusImageResource():Int
{
  return when (this?.lastActivityType)
  {
    ShiftActivity.ActivityType.UNKNOWN -> R.drawable.icon_status_new
    ShiftActivity.ActivityType.START_SHIFT -> R.drawable.icon_status_new
    ShiftActivity.ActivityType.START_TASK -> R.drawable.icon_status_incomplete
    ShiftActivity.ActivityType.START_BREAK -> R.drawable.icon_status_incomplete
    ShiftActivity.ActivityType.EXIT_SITE -> R.drawable.icon_status_incomplete
    ShiftActivity.ActivityType.END_BREAK -> R.drawable.icon_status_in_progress
    ShiftActivity.ActivityType.ENTER_SITE -> R.drawable.icon_status_in_progress
    ShiftActivity.ActivityType.END_TASK -> R.drawable.icon_status_in_progress
    ShiftActivity.ActivityType.END_SHIFT -> R.drawable.icon_status_resolved
    else -> R.drawable.icon_status_new
  }
}

/**
 * Null maps to the clocked-on text, like START_SHIFT, while UNKNOWN gets its own string.
 */
fun ShiftListItem?.statusStringResource(): Int
{
  return when (this?.lastActivityType)
  {
    ShiftActivity.ActivityType.UNKNOWN -> R.string.type_unknown
    ShiftActivity.ActivityType.START_SHIFT -> R.string.text_clocked_on
    ShiftActivity.ActivityType.START_TASK -> R.string.text_task_started
    ShiftActivity.ActivityType.START_BREAK -> R.string.text_break_started
    ShiftActivity.ActivityType.EXIT_SITE -> R.string.text_left_site
    ShiftActivity.ActivityType.END_BREAK -> R.string.text_break_finished
    ShiftActivity.ActivityType.ENTER_SITE -> R.string.text_entered_site
    ShiftActivity.ActivityType.END_TASK -> R.string.text_task_finished
    ShiftActivity.ActivityType.END_SHIFT -> R.string.end_shift_title
    else -> R.string.text_clocked_on
  }
}

fun Shift?.statusImageResource():Int
{
  // A null shift, null list or empty list falls through to else.
  return when (this?.activities?.lastOrNull()?.activityType)
  {
    ShiftActivity.ActivityType.UNKNOWN -> R.drawable.icon_status_new
    ShiftActivity.ActivityType.START_SHIFT -> R.drawable.icon_status_new
    ShiftActivity.ActivityType.START_TASK -> R.drawable.icon_status_incomplete
    ShiftActivity.ActivityType.START_BREAK -> R.drawable.icon_status_incomplete
    ShiftActivity.ActivityType.EXIT_SITE -> R.drawable.icon_status_incomplete
    ShiftActivity.ActivityType.END_BREAK -> R.drawable.icon_status_in_progress
    ShiftActivity.ActivityType.ENTER_SITE -> R.drawable.icon_status_in_progress
    ShiftActivity.ActivityType.END_TASK -> R.drawable.icon_status_in_progress
    ShiftActivity.ActivityType.END_SHIFT -> R.drawable.icon_status_resolved
    else -> R.drawable.icon_status_new
  }
}


/**
 * Same table as the ShiftListItem version; a shift with no activities reads as clocked on.
 */
fun Shift?.statusStringResource(): Int
{
  return when (this?.activities?.lastOrNull()?.activityType)
  {
    ShiftActivity.ActivityType.UNKNOWN -> R.string.type_unknown
    ShiftActivity.ActivityType.START_SHIFT -> R.string.text_clocked_on
    ShiftActivity.ActivityType.START_TASK -> R.string.text_task_started
    ShiftActivity.ActivityType.START_BREAK -> R.string.text_break_started
    ShiftActivity.ActivityType.EXIT_SITE -> R.string.text_left_site
    ShiftActivity.ActivityType.END_BREAK -> R.string.text_break_finished
    ShiftActivity.ActivityType.ENTER_SITE -> R.string.text_entered_site
    ShiftActivity.ActivityType.END_TASK -> R.string.text_task_finished
    ShiftActivity.ActivityType.END_SHIFT -> R.string.end_shift_title
    else -> R.string.text_clocked_on
  }
}

/**
 * Unlike the shift-level mappers, START_SHIFT shows as in progress here. The when has no else and
 * covers every ActivityType, so adding an enum value stops compilation until it is mapped.
 */
fun ShiftActivity.statusImageResource():Int
{
  return when (this.activityType)
  {
    ShiftActivity.ActivityType.UNKNOWN -> R.drawable.icon_status_new
    ShiftActivity.ActivityType.START_SHIFT -> R.drawable.icon_status_in_progress
    ShiftActivity.ActivityType.START_TASK -> R.drawable.icon_status_incomplete
    ShiftActivity.ActivityType.START_BREAK -> R.drawable.icon_status_incomplete
    ShiftActivity.ActivityType.EXIT_SITE -> R.drawable.icon_status_incomplete
    ShiftActivity.ActivityType.END_BREAK -> R.drawable.icon_status_in_progress
    ShiftActivity.ActivityType.ENTER_SITE -> R.drawable.icon_status_in_progress
    ShiftActivity.ActivityType.END_TASK -> R.drawable.icon_status_in_progress
    ShiftActivity.ActivityType.END_SHIFT -> R.drawable.icon_status_resolved
  }
}

// Newest activity first
fun List<ShiftActivity>.sortByTime(): List<ShiftActivity>
{
  // sortedWith returns a new list and is stable, so activities with equal times keep their
  // relative order.
  return this.sortedWith(compareByDescending({ it.activityTime }))
}

// Total break time in seconds; a break that has not ended yet counts up to now
fun Shift.breakDuration(): Long
{
  var breakTime:Long = 0
  // A var that is captured and changed in the lambda cannot be smart-cast, hence the !! below.
  var lastStartBreak:ShiftActivity? = null

  // Each END_BREAK closes the most recent open START_BREAK. A second START_BREAK replaces an open
  // one, and an END_BREAK with none open is skipped. Null activities give 0.
  this.activities?.forEach {
    if (it.activityType == ShiftActivity.ActivityType.START_BREAK)
    {
      lastStartBreak = it
    }
    else if (it.activityType == ShiftActivity.ActivityType.END_BREAK && lastStartBreak != null)
    {
      // Example: a start at 10:00:00.000 and an end at 10:15:00.500 give 900500 ms, truncated to
      // 900 seconds.
      breakTime += (it.activityTime.time - lastStartBreak!!.activityTime.time) / 1000
      lastStartBreak = null
    }
  }

  // An open break is measured against the device clock, so repeated calls return growing values.
  if (lastStartBreak != null) breakTime += (Date().time - lastStartBreak!!.activityTime.time) / 1000

  return breakTime
}
