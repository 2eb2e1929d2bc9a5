/*
 * An Android screen for editing a patrol schedule: its weekdays, its start and end times and its
 * repeat interval. The Builder carries the starting schedule and an onSave callback. onCreate
 * wires the views, attaches the listeners and shows that schedule. Every edit, whether from a
 * checkbox, a picker or a delete icon, goes through setSchedule, which stores a modified copy and
 * redraws through updateUI. Times are held in five-minute units and turned into seconds for
 * display and for the duration picker.
 */
package com.pelvovik.core.android.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.LinearLayout
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.ButtonGroup
import com.pelvovik.core.android.model.entity.PatrolDefinition
import com.pelvovik.core.android.model.extensions.stringResource
import com.pelvovik.core.android.util.DateUtil
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.visibleOrGone
import kotlinx.android.synthetic.main.activity_edit_schedule.*

class EditScheduleActivity: BuiltActivity() {

    // A null schedule makes the screen start from a default-constructed Schedule, and onSave does
    // nothing unless it is set.
    class Builder(val schedule: PatrolDefinition.Schedule?): BuilderFor<EditScheduleActivity>(EditScheduleActivity::class.java) {
        var onSave: (PatrolDefinition.Schedule) -> Unit = {}
    }

    /**
     * Seconds per unit of `Schedule.startTime` and `Schedule.endTime`,
     * so one unit is five minutes
     */
    private val timeConversion = 5 * 60
    // schedule is the state being edited and is replaced on every change. orgSchedule stays the
    // starting value, and the everyday checkbox restores its days when unchecked.
    private lateinit var schedule: PatrolDefinition.Schedule
    private lateinit var orgSchedule: PatrolDefinition.Schedule

    // Holds every Day in declaration order, used both as the button choices and as the full
    // selection when "everyday" is checked.
    private val days = PatrolDefinition.Schedule.Day.values().toList()
    private lateinit var daysButtonGroup: ButtonGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_schedule)

        backButton.setOnClickListener { onBackPressed() }
        val builder = superBuilder as Builder
        orgSchedule = builder.schedule ?: PatrolDefinition.Schedule()

        val scheduleLayout = findViewById<LinearLayout>(R.id.scheduleLayout)
        val group = ButtonGroup(this, scheduleLayout).also { bg ->
            bg.adapter = { getString((it as PatrolDefinition.Schedule.Day).stringResource()) }
            bg.choices = days
        }

        daysButtonGroup = group

        // Listeners are attached before the first render, so every later change reaches
        // setSchedule.
        bindEditActions()
        setSchedule(orgSchedule)

        saveButton.setOnClickListener {
            // The screen is finished before the callback runs, and the callback gets the schedule
            // as it stood at the click.
            finish()
            builder.onSave(schedule)
        }
    }

    private fun setSchedule(schedule: PatrolDefinition.Schedule) {
        this.schedule = schedule
        // runOnUiThread runs at once when already on the UI thread and otherwise posts, so picker
        // callbacks redraw safely.
        runOnUiThread { updateUI() }
    }

    // Checking selects all days and locks the day buttons. Unchecking restores the days from the
    // starting schedule, not the days picked just before, or an empty list if it had none.
    private fun everydayCheckboxOnChange(isChecked: Boolean) {
        daysButtonGroup.setEnableCheckboxes(!isChecked)

        val days = when {
            isChecked -> this.days
            else -> this.orgSchedule.days ?: emptyList()
        }
        setSchedule(schedule.copy(days = days))
    }

    private fun allDayCheckboxOnChange(isChecked: Boolean) {
        startTimeLayout.isEnabled = !isChecked
        endTimeLayout.isEnabled = !isChecked
        // This local is the current schedule captured before the change, not the starting field of
        // the same name.
        val orgSchedule = schedule

        // TODO: default values of startTime & endTime instead of 0 & 287 ?
        setSchedule(
            when {
                // 0 and 287 units are 0 s and 287 × 300 = 86100 s, the first and last five-minute
                // slots of a day.
                isChecked -> orgSchedule.copy(startTime = 0, endTime = 287)
                else -> orgSchedule
            }
        )

        // When unchecked, this second call replaces the one above and clears both times.
        if (!isChecked) setSchedule(orgSchedule.copy(startTime = null, endTime = null))
    }

    @SuppressLint("SetTextI18n")
    private fun updateUI() {
        daysButtonGroup.chosen = schedule.days ?: emptyList()

        // A null time hides the text. For example, startTime 18 becomes 18 × 300 = 5400 seconds
        // before formatting.
        startTimeTextView.setTextOrGone(when(schedule.startTime) {
            null -> null
            else -> DateUtil.humanTimeString((schedule.startTime ?: 0).times(timeConversion))
        })
        startTimeCrossOrArrowIcon.setImageResource(schedule.startTime.setCrossOrArrowIcon())
        // Icons are hidden while all-day is checked, which blocks editing from the icon.
        startTimeCrossOrArrowIcon.visibleOrGone(!allDayCheckbox.isChecked)

        endTimeTextView.setTextOrGone(when(schedule.endTime) {
            null -> null
            else -> DateUtil.humanTimeString((schedule.endTime ?: 0).times(timeConversion))
        })
        endTimeCrossOrArrowIcon.setImageResource(schedule.endTime.setCrossOrArrowIcon())
        endTimeCrossOrArrowIcon.visibleOrGone(!allDayCheckbox.isChecked)

        // The stored interval string is matched against Interval enum names. A null or unmatched
        // value gives null, which hides the text.
        PatrolDefinition.Schedule.Interval.values().firstOrNull {
            it.name == schedule.interval
        }?.stringResource().run {
            when {
                this == null -> null
                else -> getString(this)
            }
        }.let { intervalTextView.setTextOrGone(it) }

        // Arrow means "pick a value" and close means "delete it", matching the click handler
        // below.
        intervalCrossOrArrowIcon.setImageResource(
            when (schedule.interval.isNullOrEmpty()) {
                true -> R.drawable.icon_arrow_right
                false -> R.drawable.icon_close
            }
        )

        saveButton.isEnabled = schedule.isValid()
    }

    private fun bindEditActions() {
        everydayCheckbox.setOnCheckedChangeListener { _, checked -> everydayCheckboxOnChange(checked) }
        daysButtonGroup.setOnChange { editDayOptions() }
        allDayCheckbox.setOnCheckedChangeListener { _, checked -> allDayCheckboxOnChange(checked) }

        startTimeLayout.setOnClickListener { editStartTime() }
        // The same icon opens the picker when no time is set and clears the time when one is.
        startTimeCrossOrArrowIcon.setOnClickListener { when (schedule.startTime) {
            null -> editStartTime()
            else -> deleteStartTime()
        }}

        endTimeLayout.setOnClickListener { editEndTime() }
        endTimeCrossOrArrowIcon.setOnClickListener { when (schedule.endTime) {
            null -> editEndTime()
            else -> deleteEndTime()
        }}

        intervalLayout.setOnClickListener { editInterval() }
        intervalCrossOrArrowIcon.setOnClickListener { when (schedule.interval) {
            null, "" -> editInterval()
            else -> deleteInterval()
        }}
    }

    private fun editDayOptions() {
        // The button group's chosen list is cast back to Day, because its choices were set from
        // days.
        setSchedule(schedule.copy(days = daysButtonGroup.chosen as List<PatrolDefinition.Schedule.Day>))
    }

    private fun editStartTime() {
        // An end of 0, or none, counts as unset, so no upper bound applies. With end 100 (30000
        // s), a pick of 31250 s becomes 31250 / 300 = 104 units after integer division, is greater
        // than 100 and is rejected.
        val finishTime = schedule.endTime ?: 0
        PickDurationActivity.Builder().also { builder ->
            builder.seconds = (schedule.startTime ?: 0).times(timeConversion)
            builder.onSuccess = {
                val chosenStartTime = it.div(timeConversion)

                if (finishTime != 0 && chosenStartTime > finishTime) showSnackBar(R.string.error_chosen_start_time_is_after_finish_time) else {
                    setSchedule(schedule.copy(startTime = chosenStartTime))
                }
            }
        }.startFrom(this)
    }

    private fun editEndTime() {
        // A null start counts as 0. An end equal to the start is accepted, and only a strictly
        // earlier end is rejected.
        val startTime = schedule.startTime ?: 0
        PickDurationActivity.Builder().also { builder ->
            builder.seconds = (schedule.endTime ?: 0).times(timeConversion)
            builder.onSuccess = {
                val chosenFinishTime = it.div(timeConversion)

                if (chosenFinishTime < startTime) showSnackBar(R.string.error_chosen_finish_time_is_before_start_time) else {
                    setSchedule(schedule.copy(endTime = chosenFinishTime))
                }
            }
        }.startFrom(this)
    }

    private fun editInterval() {
        val intervalPicker = PickItemActivity.WithChoices(
            PatrolDefinition.Schedule.Interval.values().toList()
        ).also { picker ->
            picker.title = getString(R.string.patrol_definition_schedule_select_interval)
            picker.adapter = {
                getString(it.stringResource())
            }
            // Only the first chosen item is stored, through its toString form.
            picker.onSuccess = {
                setSchedule(schedule.copy(interval = picker.chosen.first().toString()))
            }
        }
        intervalPicker.startFrom(this)
    }

    private fun deleteStartTime() {
        setSchedule(schedule.copy(startTime = null))
    }

    private fun deleteEndTime() {
        setSchedule(schedule.copy(endTime = null))
    }

    private fun deleteInterval() {
        setSchedule(schedule.copy(interval = null))
    }

    // Gives the arrow icon for an unset value and the close icon otherwise.
    private fun Int?.setCrossOrArrowIcon(): Int {
        return when(this) {
            null -> R.drawable.icon_arrow_right
            else -> R.drawable.icon_close
        }
    }
}
