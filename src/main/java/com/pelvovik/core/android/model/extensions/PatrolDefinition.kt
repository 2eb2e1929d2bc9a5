/*
 * Maps patrol schedule days and repeat intervals to string resource ids for display. Both helpers
 * are exhaustive whens over their enums with no else branch, so a new constant must be given a
 * string before the code compiles.
 */
package com.pelvovik.core.android.model.extensions

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.PatrolDefinition

fun PatrolDefinition.Schedule.Day.stringResource(): Int =
    when (this) {
        // Monday uses a label outside the patrol_definition_schedule family that the other days
        // use.
        PatrolDefinition.Schedule.Day.MON -> R.string.Monday_label
        PatrolDefinition.Schedule.Day.TUE -> R.string.patrol_definition_schedule_tuesday
        PatrolDefinition.Schedule.Day.WED -> R.string.patrol_definition_schedule_wednesday
        PatrolDefinition.Schedule.Day.THU -> R.string.patrol_definition_schedule_thursday
        PatrolDefinition.Schedule.Day.FRI -> R.string.patrol_definition_schedule_friday
        PatrolDefinition.Schedule.Day.SAT -> R.string.patrol_definition_schedule_saturday
        PatrolDefinition.Schedule.Day.SUN -> R.string.patrol_definition_schedule_sunday
    }

fun PatrolDefinition.Schedule.Interval.stringResource(): Int =
    when (this) {
        // Interval names count hours, so HOUR_HALF maps to the thirty minute label and
        // HOUR_TWENTY_FOUR to the twenty four hour label.
        PatrolDefinition.Schedule.Interval.HOUR_HALF -> R.string.thirty_minute_label
        PatrolDefinition.Schedule.Interval.HOUR_ONE -> R.string.one_hour_label
        PatrolDefinition.Schedule.Interval.HOUR_TWO -> R.string.two_hour_label
        PatrolDefinition.Schedule.Interval.HOUR_THREE -> R.string.three_hour_label
        PatrolDefinition.Schedule.Interval.HOUR_FOUR -> R.string.four_hour_label
        PatrolDefinition.Schedule.Interval.HOUR_EIGHT -> R.string.eight_hour_label
        PatrolDefinition.Schedule.Interval.HOUR_TWELVE -> R.string.twelve_hour_label
        PatrolDefinition.Schedule.Interval.HOUR_TWENTY_FOUR -> R.string.twenty_four_hour_label
    }
