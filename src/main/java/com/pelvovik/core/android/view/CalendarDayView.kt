/*
 * A date tile that shows the day number, short month and short weekday, with a coloured background
 * and 1- or 2-pixel padding acting as a frame. setDate fills in the text and paints today red with
 * the thicker frame. isSelected then toggles between a thick blue frame and a thin grey one, but
 * leaves today's tile untouched. isSelected reads mDate, so setDate should run first.
 */
package com.pelvovik.core.android.view

import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.pelvovik.core.android.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CalendarDayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Defaults to the construction time, so before setDate is called, isSelected treats the tile
     * as today and returns early.
     */
    var mDate = Date()
    init {
        LayoutInflater.from(context).inflate(R.layout.calendar_day_view, this, true)
    }

    fun setDate(date: Date) {
        mDate = date
        // Formatters are created on each call with the default locale, so month and weekday names
        // follow the device language, e.g. "Mar" and "Tue" in English.
        val dd = SimpleDateFormat("dd", Locale.getDefault()).format(date)
        val mm = SimpleDateFormat("MMM", Locale.getDefault()).format(date)
        val day = SimpleDateFormat("EEE", Locale.getDefault()).format(date)

        findViewById<TextView>(R.id.tv_day).text = dd
        findViewById<TextView>(R.id.tv_month).text = mm
        findViewById<TextView>(R.id.tv_day_of_week).text = day
        if (DateUtils.isToday(date.time)) {
            // setPadding takes raw pixels, so the frame width does not scale with screen density.
            setPadding(2, 2, 2, 2)
            setBackgroundColor(
                ResourcesCompat.getColor(
                    context.resources,
                    R.color.sr_red, null
                )
            )
        } else {
            setPadding(1, 1, 1, 1)
            setBackgroundColor(
                ResourcesCompat.getColor(
                    context.resources,
                    R.color.sr_dark_grey_50, null
                )
            )
        }
    }

    fun isSelected(selected: Boolean) {
        if (DateUtils.isToday(mDate.time)) {
            return
        }
        if (selected) {
            setPadding(2, 2, 2, 2)
            setBackgroundColor(
                ResourcesCompat.getColor(
                    context.resources,
                    R.color.sr_blue, null
                )
            )
        } else {
            setPadding(1, 1, 1, 1)
            setBackgroundColor(
                ResourcesCompat.getColor(
                    context.resources,
                    R.color.sr_dark_grey_50, null
                )
            )
        }
    }
}
