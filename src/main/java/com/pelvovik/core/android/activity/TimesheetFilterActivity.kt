/*
 * Lets the user edit the from/to dates of a TimesheetFilter and hands the result back to whoever
 * opened the screen. The Builder supplies the starting filter and an onSelect callback, and
 * setFilter is the single place that replaces the current filter and refreshes the date labels and
 * icons. The date pickers and the clear icons all go through setFilter, and both date pickers keep
 * fromDate no later than toDate. Leaving the screen, by back or by the update button, finishes it
 * and passes the current filter to onSelect.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.TimesheetFilter
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.toHumanLongDateString

class TimesheetFilterActivity : BuiltActivity() {

    private var filter = TimesheetFilter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timesheet_filter)
        appStatePolicy = AppStatePolicy.ALLOW

        // The cast assumes the activity was started through its own Builder; any other builder
        // type throws here.
        val builtActivity = superBuilder as Builder

        findViewById<ImageButton>(R.id.backButtonView).setOnClickListener { onBackPressed() }
        findViewById<Button>(R.id.resetButton).setOnClickListener { setFilter(TimesheetFilter()) }
        findViewById<Button>(R.id.updateButton).setOnClickListener { updateFilter() }

        findViewById<LinearLayout>(R.id.fromTimeLayout).setOnClickListener { chooseFromDate() }
        // The icon does two jobs: with no date set it opens the picker, and with a date set it
        // clears only that date.
        findViewById<ImageView>(R.id.fromCrossOrArrowIcon).setOnClickListener {
            if (filter.fromDate == null) {
                chooseFromDate()
            } else {
                setFilter(filter.copy(fromDate = null))
            }
        }

        findViewById<LinearLayout>(R.id.toTimeLayout).setOnClickListener { chooseToDate() }
        findViewById<ImageView>(R.id.toCrossOrArrowIcon).setOnClickListener {
            if (filter.toDate == null) {
                chooseToDate()
            } else {
                setFilter(filter.copy(toDate = null))
            }
        }

        // A null filter from the builder falls back to an empty filter, the same value the reset
        // button applies.
        setFilter(builtActivity.timesheetFilter ?: TimesheetFilter())
    }

    /**
     * Back does the same as the update button, so every exit delivers the current filter to
     * onSelect.
     */
    override fun onBackPressed() {
        updateFilter()
    }

    private fun updateFilter() {
        finish()
        val builtActivity = superBuilder as Builder
        builtActivity.onSelect(filter)
    }

    private fun chooseFromDate() {
        PickDateTimeActivity.Builder().apply {
            pickTime = false
            inPast = true
            date = filter.fromDate
            // If the current toDate is before the picked date, toDate moves up to match: to = 3rd,
            // picking from = 5th gives 5th–5th.
            onSuccess = { date ->
                setFilter(
                    filter.copy(
                        fromDate = date,
                        toDate = if (filter.toDate?.before(date) == true) date else filter.toDate
                    )
                )
            }
        }.startFrom(this)
    }

    private fun chooseToDate() {
        PickDateTimeActivity.Builder().apply {
            pickTime = false
            inPast = true
            date = filter.toDate
            // Mirrors chooseFromDate: a fromDate after the picked toDate is pulled back to it, so
            // the range never inverts.
            onSuccess = { date ->
                setFilter(
                    filter.copy(
                        fromDate = if (filter.fromDate?.after(date) == true) date else filter.fromDate,
                        toDate = date
                    )
                )
            }
        }.startFrom(this)
    }

    private fun setFilter(filter: TimesheetFilter) {
        this.filter = filter
        findViewById<TextView>(R.id.fromTimeTextView).setTextOrGone(filter.fromDate?.toHumanLongDateString())
        // The arrow or close icon must match the null check in the click handlers, which decide
        // whether a tap opens the picker or clears the date.
        findViewById<ImageView>(R.id.fromCrossOrArrowIcon).setImageResource(if (filter.fromDate == null) R.drawable.icon_arrow_right else R.drawable.icon_close)
        findViewById<TextView>(R.id.toTimeTextView).setTextOrGone(filter.toDate?.toHumanLongDateString())
        findViewById<ImageView>(R.id.toCrossOrArrowIcon).setImageResource(if (filter.toDate == null) R.drawable.icon_arrow_right else R.drawable.icon_close)
    }

    enum class Visibility {
        SHOW_HIDDEN_TASKS,
    }

    /**
     * Maps each Visibility value to its display string; the when must gain a branch for every new
     * enum value.
     */
    fun Visibility.stringResource(): Int {
        return when (this) {
            Visibility.SHOW_HIDDEN_TASKS -> R.string.visibility_show_hidden_tasks
        }
    }

    /**
     * Carries the starting filter and the callback that receives the chosen filter when the screen
     * closes.
     */
    class Builder : BuilderFor<TimesheetFilterActivity>(TimesheetFilterActivity::class.java) {
        var onSelect: (TimesheetFilter) -> Unit = {}
        var timesheetFilter: TimesheetFilter? = null
    }
}
