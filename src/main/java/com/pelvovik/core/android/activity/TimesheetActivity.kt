/*
 * Shows one shift as a timesheet: an optional user header, a summary line with the date and worked
 * time, a row of clock-action buttons, and the shift's activities listed newest first. onCreate
 * reads the user and shift id from the Builder that launched it, then fetchShift loads the shift
 * through AttendanceManager and setShift renders it. Each action button re-fetches the shift,
 * prepends one new activity, re-sorts by time and submits the result. After a successful submit,
 * fetchShift runs again, so the whole screen is rebuilt from the stored shift rather than patched
 * in place.
 */
package com.pelvovik.core.android.activity

import android.content.Context
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.GenericListInflater
import com.pelvovik.core.android.model.entity.Shift
import com.pelvovik.core.android.model.entity.ShiftActivity
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.entity.breakDuration
import com.pelvovik.core.android.model.entity.sortByTime
import com.pelvovik.core.android.model.entity.statusImageResource
import com.pelvovik.core.android.model.entity.statusStringResource
import com.pelvovik.core.android.model.extensions.roleStringResource
import com.pelvovik.core.android.service.AttendanceManager
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.util.DateUtil
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.toFormattedString
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.typeclasses.subscribeOnce
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Screen state is not cached in fields; the Builder and the latest fetched Shift drive every
 * redraw.
 */
class TimesheetActivity : BuiltActivity() {

    /**
     * The one manager instance is used for reading, creating and submitting shifts and activities.
     */
    private val attendanceManager = AttendanceManager.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timesheet)

        findViewById<ImageView>(R.id.backButton).setOnClickListener { onBackPressed() }
        // superBuilder must be a TimesheetActivity.Builder; any other builder type makes this cast
        // throw ClassCastException.
        setUser((superBuilder as Builder).user)
        fetchShift()

    }

    /**
     * Called once from onCreate and again after each successful submit. Each call runs setShift
     * anew, which reassigns every click listener and rebuilds the activity list.
     */
    private fun fetchShift() {
        attendanceManager.getShift((superBuilder as Builder).shiftId).subscribeOnceUI {
            it.onSuccess { shift ->
                setShift(shift)
            }
            // On failure only a snackbar appears, and whatever the views already show stays on
            // screen.
            it.onError {
                showSnackBar(getString(R.string.unable_to_fetch_shift))
            }
        }
    }

    private fun setUser(user: User?) {
        // A null user hides the whole header block, and the let below is skipped.
        findViewById<LinearLayout>(R.id.userLayout).visibleOrGone(user != null)
        user?.let {
            findViewById<CircleImageView>(R.id.profileImage).glideBind(it.general?.photoUrl)
            findViewById<TextView>(R.id.nameValueText).text = "${it.displayName()} (${getString(it.roleStringResource())})"
            // Without an employee ID the second header line is hidden instead of showing an empty
            // formatted string.
            if (it.hasEmployeeID()) {
                findViewById<TextView>(R.id.roleValueText).setTextOrGone(getString(R.string.text_employee_id, it.general?.employeeId))
            } else {
                findViewById<TextView>(R.id.roleValueText).visibleOrGone(false)
            }
        }
    }

    /**
     * Fills the summary, sets up the buttons according to the last activity, then inflates the
     * activity list. All three steps rely on shift.activities already being in time order.
     */
    private fun setShift(shift: Shift) {
        findViewById<ImageView>(R.id.iconImageView).setImageResource(shift.statusImageResource())
        findViewById<TextView>(R.id.subtitleTextView).text = getString(shift.statusStringResource())
        val shiftActivities = shift.activities
        if (!shiftActivities.isNullOrEmpty()) {
            // Running shift: elapsed milliseconds become seconds, minus the break time. For
            // example, a start 8.5 hours ago gives 30600 s, and with a breakDuration of 1800 the
            // total is 28800 s.
            val elapsed = Date().time - shift.startTime.time
            var duration = (elapsed / 1000) - shift.breakDuration()
            // An ended shift uses end minus start instead, and here breaks are not subtracted. A
            // start at 09:00 and an END_SHIFT at 17:00 give 28800 s.
            if (shiftActivities.last().activityType == ShiftActivity.ActivityType.END_SHIFT) {
                duration = (shiftActivities.last().activityTime.time - shift.startTime.time) / 1000
            }
            // A null or blank duration string falls back to a zero-minute label, so the title
            // never ends with a dangling separator.
            val durationText = DateUtil.humanDurationString(duration).run {
                if (isNullOrBlank()) "- 0m" else " - $this"
            }
            // The title is the start date in day/short-month/year form, followed by the duration
            // suffix built above.
            findViewById<TextView>(R.id.titleTextView).text = SimpleDateFormat("dd/MMM/yyyy", Locale.getDefault()).format(shift.startTime) + durationText
            findViewById<TextView>(R.id.lblSecondary).setTextOrGone(getString(R.string.text_shift_started, shift.startTime.toFormattedString("HH:mm", Locale.getDefault())))
        } else {
            // With no activities at all, the title becomes the clock-on prompt and the start-time
            // line is hidden.
            findViewById<TextView>(R.id.titleTextView).text = getString(R.string.message_clock_on)
            findViewById<TextView>(R.id.lblSecondary).visibleOrGone(false)
        }

        // Submissions are stamped with the Builder's user when one was given, otherwise with the
        // id stored in PersistenceServices.
        val userId = (superBuilder as Builder).user?.id ?: PersistenceServices.getInstance().userId
        // The button row shows only for a shift that started today and has no END_SHIFT anywhere
        // in its activities, not just as the last one.
        val isToday = DateUtils.isToday(shift.startTime.time)
        val shiftEnded = shift.activities?.firstOrNull {
            it.activityType == ShiftActivity.ActivityType.END_SHIFT
        } != null

        findViewById<LinearLayout>(R.id.button_container).visibleOrGone(isToday && !shiftEnded)
        // Buttons are chosen by the type of the last activity. A null list or an empty list falls
        // into the else branch.
        when (shift.activities?.lastOrNull()?.activityType) {
            ShiftActivity.ActivityType.END_SHIFT -> {
                findViewById<Button>(R.id.rightButton).visibleOrGone(true)
                findViewById<Button>(R.id.rightButton).text = getString(R.string.text_clock_on)
                findViewById<Button>(R.id.rightButton).setOnClickListener {
                    findViewById<Button>(R.id.rightButton).isEnabled = false
                    // Clocking on submits a brand-new shift from createShift, not a modified copy
                    // of the one shown.
                    attendanceManager.submitShift(
                        attendanceManager.createShift().copy(userId = userId)
                    ).subscribeOnce {
                        it.onSuccess {
                            fetchShift()
                            runOnUiThread {
                                findViewById<Button>(R.id.rightButton).isEnabled = true
                            }
                        }
                        it.onError {
                            runOnUiThread {
                                findViewById<Button>(R.id.rightButton).isEnabled = true
                            }
                        }
                    }
                }
                // After the shift ends, the end-shift action is removed and only the clock-on
                // action remains.
                findViewById<Button>(R.id.leftButton).visibleOrGone(false)
                findViewById<LinearLayout>(R.id.todayShift).visibleOrGone(true)
            }

            else -> {
                // This branch covers every last type other than END_SHIFT, so it also covers a
                // shift with no activities. Later whens may override what is set here.
                findViewById<Button>(R.id.leftButton).visibleOrGone(true)
                findViewById<Button>(R.id.leftButton).text = getString(R.string.end_shift_title)
                findViewById<Button>(R.id.leftButton).setOnClickListener {
                    findViewById<Button>(R.id.leftButton).isEnabled = false
                    // The new activity is built before the fetch, and its time comes from
                    // createActivity.
                    val newShiftActivities = listOf(attendanceManager.createActivity(ShiftActivity.ActivityType.END_SHIFT))
                    // The submission starts from a freshly fetched copy, not the rendered shift,
                    // so activities stored since the last render are kept. The list is then
                    // re-sorted so the new entry lands in time order.
                    attendanceManager.getShift(shift.id).subscribeOnce {
                        it.onSuccess { fetchedShift ->
                            attendanceManager.submitShift(
                                fetchedShift.copy(activities = (newShiftActivities + (fetchedShift.activities ?: emptyList())).sortByTime(), userId = userId)
                            ).subscribeOnce {
                                // fetchShift redraws the screen, and the button is re-enabled
                                // separately through runOnUiThread.
                                it.onSuccess {
                                    fetchShift()
                                    runOnUiThread {
                                        findViewById<Button>(R.id.leftButton).isEnabled = true
                                    }
                                }
                                it.onError {
                                    runOnUiThread {
                                        findViewById<Button>(R.id.leftButton).isEnabled = true
                                    }
                                }
                            }
                        }
                        it.onError {
                            showSnackBar(getString(R.string.unable_to_fetch_shift))
                        }
                    }
                }
                // During a break this when leaves the right button alone, because the when below
                // configures it. Any other last type offers start-break.
                when (shift.activities?.lastOrNull()?.activityType) {
                    ShiftActivity.ActivityType.START_BREAK -> {}

                    else -> {
                        findViewById<Button>(R.id.rightButton).visibleOrGone(true)
                        findViewById<Button>(R.id.rightButton).text = getString(R.string.text_start_break)
                        findViewById<Button>(R.id.rightButton).setOnClickListener {
                            findViewById<Button>(R.id.rightButton).isEnabled = false
                            // Same fetch, prepend, sort and submit sequence as the end-shift
                            // button, but with a START_BREAK activity.
                            val newShiftActivities = listOf(attendanceManager.createActivity(ShiftActivity.ActivityType.START_BREAK))
                            attendanceManager.getShift(shift.id).subscribeOnce {
                                it.onSuccess { fetchedShift ->
                                    attendanceManager.submitShift(
                                        fetchedShift.copy(activities = (newShiftActivities + (fetchedShift.activities ?: emptyList())).sortByTime(), userId = userId)
                                    ).subscribeOnce {
                                        it.onSuccess {
                                            fetchShift()
                                            runOnUiThread {
                                                findViewById<Button>(R.id.rightButton).isEnabled = true
                                            }
                                        }
                                        it.onError {
                                            runOnUiThread {
                                                findViewById<Button>(R.id.rightButton).isEnabled = true
                                            }
                                        }
                                    }
                                }
                                it.onError {
                                    showSnackBar(getString(R.string.unable_to_fetch_shift))
                                }
                            }
                        }
                    }
                }

                // Runs after the two blocks above, so on START_BREAK it hides the end-shift button
                // shown earlier and turns the right button into end-break.
                when (shift.activities?.lastOrNull()?.activityType) {
                    ShiftActivity.ActivityType.START_BREAK -> {
                        findViewById<Button>(R.id.leftButton).visibleOrGone(false)
                        findViewById<Button>(R.id.rightButton).visibleOrGone(true)
                        findViewById<Button>(R.id.rightButton).text = getString(R.string.end_break_title)
                        findViewById<Button>(R.id.rightButton).setOnClickListener {
                            findViewById<Button>(R.id.rightButton).isEnabled = false
                            // The END_BREAK added here closes the break. The list below pairs it
                            // with the latest earlier START_BREAK to show the break's length.
                            val newShiftActivities = listOf(attendanceManager.createActivity(ShiftActivity.ActivityType.END_BREAK))
                            attendanceManager.getShift(shift.id).subscribeOnce {
                                it.onSuccess { fetchedShift ->
                                    attendanceManager.submitShift(
                                        fetchedShift.copy(activities = (newShiftActivities + (fetchedShift.activities ?: emptyList())).sortByTime(), userId = userId)
                                    ).subscribeOnce {
                                        it.onSuccess {
                                            fetchShift()
                                            runOnUiThread {
                                                findViewById<Button>(R.id.rightButton).isEnabled = true
                                            }
                                        }
                                        it.onError {
                                            runOnUiThread {
                                                findViewById<Button>(R.id.rightButton).isEnabled = true
                                            }
                                        }
                                    }
                                }
                                it.onError {
                                    showSnackBar(getString(R.string.unable_to_fetch_shift))
                                }
                            }
                        }
                    }

                    else -> {}
                }
            }
        }

        // Each activity gets a row from list_item_timesheet, with dividers drawn at the bottom of
        // rows.
        val inflater = GenericListInflater(getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater, R.layout.list_item_timesheet)
        inflater.dividerPolicy = GenericListInflater.DividerPolicy.BOTTOMS
        val activities = shift.activities ?: emptyList()
        // Reversing the time-sorted list puts the newest activity first. A null activity list
        // inflates nothing.
        inflater.inflate(findViewById<LinearLayout>(R.id.clocksContainer), activities.reversed()) { activity, view ->
            view.findViewById<ImageView>(R.id.disclosureButton).visibleOrGone(false)
            view.findViewById<TextView>(R.id.titleTextView).text = getString(
                when (activity.activityType) {
                    ShiftActivity.ActivityType.START_SHIFT -> R.string.text_clocked_on
                    ShiftActivity.ActivityType.END_SHIFT -> R.string.end_shift_title
                    ShiftActivity.ActivityType.START_BREAK -> R.string.text_break_started
                    ShiftActivity.ActivityType.END_BREAK -> R.string.text_break_finished
                    ShiftActivity.ActivityType.END_TASK -> R.string.text_task_finished
                    ShiftActivity.ActivityType.START_TASK -> R.string.text_task_started
                    ShiftActivity.ActivityType.ENTER_SITE -> R.string.text_entered_site
                    ShiftActivity.ActivityType.EXIT_SITE -> R.string.text_left_site
                    ShiftActivity.ActivityType.UNKNOWN -> R.string.type_unknown
                }
            )
            val iconResource = ContextCompat.getDrawable(
                this@TimesheetActivity,
                if (activities.indexOf(activity) == 0) R.drawable.icon_history else if (activities.indexOf(activity) == activities.size - 1) R.drawable.icon_history else R.drawable.icon_calendar
            )
            if (activities.indexOf(activity) != 0 && activities.indexOf(activity) != activities.size - 1) {
                iconResource?.setTint(android.graphics.Color.BLUE)
            }
            // The row icon comes from the activity's own status image.
            view.findViewById<ImageView>(R.id.iconImageView).setImageResource(activity.statusImageResource())
            var duration = ""
            // Only END_BREAK rows get a length. It is measured against the last START_BREAK
            // earlier than this one in the time-sorted list. last() throws NoSuchElementException
            // when no such START_BREAK exists.
            if (activity.activityType == ShiftActivity.ActivityType.END_BREAK) {
                val breakStart = activities.last { a ->
                    a.activityType == ShiftActivity.ActivityType.START_BREAK && a.activityTime < activity.activityTime
                }
                // For example, a break from 12:00 to 12:30 gives 1800 seconds. A null string from
                // humanDurationString falls back to a zero-minute label.
                val elapsed = (activity.activityTime.time - breakStart.activityTime.time) / 1000
                duration = " - " + (DateUtil.humanDurationString(elapsed) ?: "0m")
            }
            // The secondary line shows the activity's date and 24-hour time, plus the break length
            // when there is one.
            view.findViewById<TextView>(R.id.lblSecondary).text = SimpleDateFormat("dd/MMM/yyyy HH:mm", Locale.getDefault()).format(activity.activityTime) + duration
            view.findViewById<TextView>(R.id.lblTertiary).visibleOrGone(false)
            view
        }
    }

    /**
     * Carries launch arguments. user may be null, which hides the header and makes submissions use
     * the persisted user id. shiftId is the key for every getShift call on this screen.
     */
    class Builder(val user: User?, val shiftId: String) : BuiltActivity.BuilderFor<TimesheetActivity>(TimesheetActivity::class.java)


}
