package com.pelvovik.core.android.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.core.content.res.ResourcesCompat
import com.pelvovik.core.android.R
import java.util.Calendar
import kotlin.math.max

/**
 * CustomView, that handles multiple ScheduleView's and ensures, no overlapping occurs.
 * It draws 24 rows indicating the hours and dividing 24 hours.
 */
class TimeTableView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs)
{
    /**
     * Hour grid lines use a thin stroke so they stay behind the thicker current-time line.
     */
    private val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ResourcesCompat.getColor(resources, R.color.sr_dark_grey_50, null)
        strokeWidth = 2f
    }

    private val nowDividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ResourcesCompat.getColor(resources, R.color.sr_red, null)
        strokeWidth = 4f
    }

    private val hourTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ResourcesCompat.getColor(resources, R.color.sr_dark_grey_50, null)
        textSize = resources.getDimensionPixelSize(R.dimen.text_small).toFloat()
    }

    /**
     * timeStart and timeEnd are minutes from midnight: heights and offsets divide them by 60 to
     * get rows.
     */
    data class Schedule(val scheduleView: ScheduleView, val timeStart: Int, val timeEnd: Int)

    private var maxWidth = 0

    private var schedules: MutableList<Schedule> = mutableListOf()

    init {
        // ViewGroups skip onDraw by default, so the hour labels and dividers would not be drawn
        // without this.
        setWillNotDraw(false)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height is always exactly 24 rows, one per hour, whatever the parent offers.
        val verticalMeasureSpecs = MeasureSpec.makeMeasureSpec(resources.getDimensionPixelSize(R.dimen.time_table_row_height) * 24, MeasureSpec.EXACTLY)
        // The width is the parent's offer or the schedules' width, whichever is wider.
        val width = MeasureSpec.makeMeasureSpec(max(MeasureSpec.getSize(widthMeasureSpec), maxWidth), MeasureSpec.EXACTLY)

        super.onMeasure(width, verticalMeasureSpecs)
        setMeasuredDimension(MeasureSpec.getSize(width), MeasureSpec.getSize(verticalMeasureSpecs))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // These two calls read the clock separately, so the hour and minute can straddle an hour
        // boundary.
        val hoursNow = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val hoursAndMinutesNow = Calendar.getInstance().get(Calendar.MINUTE)

        // hours
        for (i in 0 until 24) {
            // Adding the text size moves the baseline down so each label sits inside its row, not
            // above it.
            val y = resources.getDimensionPixelSize(R.dimen.time_table_row_height) * i + hourTextPaint.textSize
            val startText = String.format("%02d:00", i)
            canvas.drawText(startText, paddingLeft.toFloat() + resources.getDimensionPixelSize(R.dimen.time_table_time_margin), y, hourTextPaint)
        }

        // dividers
        for (i in 1 until 24) {
            val y = i.toFloat() * resources.getDimensionPixelSize(R.dimen.time_table_row_height)
            canvas.drawLine(paddingLeft.toFloat(), y, width.toFloat() - paddingRight, y, dividerPaint)
        }

        // red divider signaling, whats the current time at this moment
        val nowY = (hoursNow + hoursAndMinutesNow / 60f) * resources.getDimensionPixelSize(R.dimen.time_table_row_height)
        canvas.drawLine(paddingLeft.toFloat() + resources.getDimensionPixelSize(R.dimen.time_table_row_initial_start_padding), nowY, width.toFloat() - paddingRight, nowY, nowDividerPaint)
    }

    fun clearSchedule() {
        // Resets the width reported by onMeasure once all schedules are removed.
        maxWidth = 0
        schedules.forEach { removeView(it.scheduleView) }
        schedules.clear()
    }

    // TODO: optimize
    fun addSchedule(scheduleView: ScheduleView, timeStart: Int, duration: Int) {
        // Example: start 540 and duration 90 give an end of 630, so the block covers 09:00 to
        // 10:30.
        val timeEnd = timeStart + duration

        // Every view is removed first because redrawSchedules adds all schedules again, and a view
        // cannot have two parents.
        schedules.forEach { removeView(it.scheduleView) }
        schedules.add(Schedule(scheduleView, timeStart, timeEnd))
        // Sorting by start time, with the longest first on ties, lets longer blocks take the lower
        // stack positions.
        schedules = schedules
            .sortedWith(compareBy(Schedule::timeStart).thenByDescending { schedule -> schedule.timeEnd - schedule.timeStart })
            .toMutableList()

        redrawSchedules(schedules)
    }

    fun redrawSchedules(schedules: List<Schedule>) {
        // Only schedules placed earlier in this pass count towards the stacking of later ones.
        val previousSchedules = mutableListOf<Schedule>()
        val columns = mutableMapOf<Schedule, Int>()

        maxWidth = 0

        schedules.forEach { schedule ->
            val timeEnd = schedule.timeEnd
            val timeStart = schedule.timeStart
            val width = resources.getDimensionPixelSize(R.dimen.time_table_row_width)
            // With a 60px row, a 45-minute schedule is 45px tall. Integer division truncates any
            // fraction of a pixel.
            val height = resources.getDimensionPixelSize(R.dimen.time_table_row_height) * (timeEnd - timeStart) / 60

            val schedulePosition = RelativeLayout.LayoutParams(width, height).apply {
                // the current schedule is stacked, if there is an previous schedule
                // (it is assumed that a schedule occurs before the other one)
                val overlapping = previousSchedules.filter {
                    (it.timeStart <= timeStart && it.timeEnd >= timeStart) || // n1 start [ n2 start ] n1 end
                            (it.timeStart <= timeEnd && it.timeEnd >= timeEnd) || // n1 [ n2 start [ n1 end ] n2 end
                            (it.timeStart >= timeStart && it.timeEnd <= timeEnd) || // n2 start [ n1 start - n1 end ] n2 end
                            (it.timeStart <= timeStart && it.timeEnd >= timeEnd) // n1 start [ n2 start - n2 end ] n1 end
                }
                // The block takes the first column that no overlapping earlier block holds.
                val scheduleIsStacked = (0..overlapping.size).first { column -> overlapping.none { columns[it] == column } }
                columns[schedule] = scheduleIsStacked

                // Example: column two shifts the block right by two column widths plus two
                // paddings.
                leftMargin = resources.getDimensionPixelSize(R.dimen.time_table_row_initial_start_padding) +
                        scheduleIsStacked * (resources.getDimensionPixelSize(R.dimen.time_table_row_width) + resources.getDimensionPixelSize(R.dimen.time_table_row_padding))

                topMargin = (timeStart / 60f * resources.getDimensionPixelSize(R.dimen.time_table_row_height)).toInt()
            }

            addView(schedule.scheduleView, schedulePosition)

            previousSchedules.add(schedule)

            // Records the right edge of the widest stacked column so onMeasure can size the view
            // to fit it.
            maxWidth = max(maxWidth, schedulePosition.leftMargin + resources.getDimensionPixelSize(R.dimen.time_table_row_width) + resources.getDimensionPixelSize(R.dimen.time_table_row_initial_start_padding))
        }
    }
}
