/*
 * A plain View whose only behaviour is a fixed blue background; it has no measuring or drawing of
 * its own.
 */
package com.pelvovik.core.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.pelvovik.core.android.R

/**
 * One block of a TimeTableView: a coloured box, which TimeTableView sizes and places from the
 * schedule's start and duration.
 */
class ScheduleView : View {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Runs for both constructors, so views made in code and from XML get the same colour.
     */
    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.sr_blue))
    }
}
