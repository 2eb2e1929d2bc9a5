/*
 * Shows the attendance screen for one user: a header for their open shift with buttons to clock
 * on, start or end a break and end the shift, and below it a paged list of their other shifts. The
 * user is the one passed in the Builder, or the stored signed-in user when none is passed. Each
 * resume asks pagedLoader for the first page. The loader fetches shifts through the attendance API
 * using the current filter dates, and its onItemsUpdated hands the list so far to setShifts and
 * then updateFilter on the UI thread. The adapter asks for the next page as binding nears the end
 * of the list.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.PagedLoader
import com.pelvovik.core.android.helper.TimesheetFilter
import com.pelvovik.core.android.model.entity.ShiftActivity
import com.pelvovik.core.android.model.entity.ShiftListItem
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.entity.statusImageResource
import com.pelvovik.core.android.model.entity.statusStringResource
import com.pelvovik.core.android.model.extensions.roleStringResource
import com.pelvovik.core.android.service.AttendanceManager
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.core.android.util.DateUtil
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.isEqual
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.toFormattedString
import com.pelvovik.core.android.util.toQueryString
import com.pelvovik.core.android.util.typeclasses.subscribeOnce
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.pelvovik.core.android.util.visibleOrGone
import kotlinx.android.synthetic.main.activity_attendance_tracking.*
import kotlinx.android.synthetic.main.list_item_timesheet.view.*
import java.util.Date
import java.util.Locale

/**
 * Several methods cast superBuilder to Builder, so this activity must be started through Builder
 * or those casts throw.
 */
class AttendanceTrackingActivity : BuiltActivity() {

    /**
     * A null user shows the signed-in user's own shifts and hides the profile header; a non-null
     * user shows the header and hides the team-member picker.
     */
    class Builder(val user: User?) : BuilderFor<AttendanceTrackingActivity>(AttendanceTrackingActivity::class.java)

    /**
     * Read on every page request and whenever the header counts are written; the filter screen
     * receives this same object.
     */
    var filter: TimesheetFilter = TimesheetFilter()

    /**
     * Holds the loaded shifts without the header's top shift; a first-page request empties it and
     * setShifts replaces it.
     */
    private var shifts: List<ShiftListItem> = emptyList()
    private lateinit var shiftAdapter: ShiftAdapter

    val attendanceManager = AttendanceManager.getInstance()
    private val persistenceServices = PersistenceServices.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attendance_tracking)

        // May be null, in which case the team-lead check below counts as false.
        val currentUser = persistenceServices.user

        // Top toolbar
        val activity = this

        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }

        // Users are refreshed first, and the picker is subscribed once to the next usersUpdated
        // signal on the UI thread.
        findViewById<ImageButton>(R.id.viewTeamMember).setOnClickListener {
            UserManager.getInstance().refreshUsers()
            UserManager.getInstance().usersUpdated.subscribeOnceUI(TeamMemberPicker(currentUser, activity))
        }

        var showTitle = false

        // Throws if the activity was not started through Builder.
        val builder = superBuilder as Builder
        if (builder.user != null) {
            profileImage.glideBind(builder.user.general?.photoUrl)
            nameValueText.text = builder.user.displayName() + " (" + getString(builder.user.roleStringResource()) + ")"
            // Without an employee ID the role line is hidden rather than left empty.
            if (builder.user.hasEmployeeID()) {
                roleValueText.setTextOrGone(getString(R.string.text_employee_id, builder.user.general?.employeeId))
            } else {
                roleValueText.visibleOrGone(false)
            }
            showTitle = true
        }

        // The picker is offered only on a user's own screen and only to team leads.
        viewTeamMember.visibleOrGone(builder.user == null && (currentUser?.isTeamLead ?: false))
        userLayout.visibleOrGone(showTitle)

        // RecyclerView
        shiftAdapter = ShiftAdapter(shifts)

        timesheetRecyclerView.adapter = shiftAdapter
        timesheetRecyclerView.layoutManager = LinearLayoutManager(this)

        // The search row stays hidden, yet getPageWithMeta still reads searchEditText's text on
        // every request.
        searchLayout.visibleOrGone(false)

        // The filter screen gets the current filter object and a handler bound to this activity.
        filterButtonLayout.setOnClickListener {
            TimesheetFilterActivity.Builder().apply {
                timesheetFilter = activity.filter
                onSelect = TimesheetFilterHandler(activity)
            }.startFrom(activity)
        }
    }

    fun updateFilter() {
        // Adds one when the remaining list still holds a shift not ended; e.g. five ended shifts
        // give 5, four ended plus one open give 6.
        val displayCount = shifts.size + if (shifts.lastOrNull { it.lastActivityType != ShiftActivity.ActivityType.END_SHIFT } == null) 0 else 1
        // Total reported by the loader, as opposed to the count shown in this list.
        val totalCount = pagedLoader.available
        val filterCount = filter.count()

        // Four messages: with active filters or none, each split by whether anything is shown;
        // e.g. 2 filters and 0 shown gives the no-matching-filters text with "2".
        filterTextView.text = if (filterCount > 0) {
            if (displayCount == 0) {
                getString(R.string.description_no_matching_filters, "$filterCount")
            } else {
                getString(R.string.description_fetched_matching_filters, "$displayCount", "$totalCount", "$filterCount")
            }
        } else {
            if (displayCount == 0) {
                getString(R.string.description_no_result)
            } else {
                getString(R.string.description_fetched_results, "$displayCount", "$totalCount")
            }
        }

        numberFilterTextView?.visibleOrGone(filterCount > 0)
        numberFilterTextView?.text = "$filterCount"
    }

    override fun onResume() {
        super.onResume()

        // Reloading from the first page on every resume refreshes the list after any screen opened
        // from here closes.
        pagedLoader.requestFirstPage()
    }

    /**
     * Built with the shifts value at construction, which is the empty list since shifts is
     * declared earlier in the class.
     */
    val pagedLoader = PagedLoader(shifts).apply {
        // A request with start 0 first clears the held list. Shifts are fetched for the Builder's
        // user or else the stored user id, with start as offset, limit as page size, and filter
        // dates turned into query strings, the end date with true.
        getPageWithMeta = { start, limit ->
            if (start == 0) this@AttendanceTrackingActivity.shifts = emptyList()

            val user = (this@AttendanceTrackingActivity.superBuilder as Builder).user?.id ?: persistenceServices.userId

            val from = filter.fromDate?.let { it.toQueryString() }
            val to = filter.toDate?.let { it.toQueryString(true) }
            NetworkServices.getInstance().attendanceAPI.getShifts(
                userId = user,
                search = findViewById<EditText>(R.id.searchEditText)?.text?.toString(),
                from = start,
                limit = limit,
                toDate = to,
                fromDate = from)
        }
        // Views may only be touched on the UI thread, hence runOnUiThread around both calls.
        onItemsUpdated = { newItems ->
            runOnUiThread {
                // The loader hands over the whole list so far, from which setShifts re-selects the
                // top shift; the header then counts the list it set.
                setShifts(newItems)
                updateFilter()
            }
        }
    }


    /**
     * Triggered by the adapter when binding comes within ten rows of the end.
     */
    fun moreDataNeeded() {
        pagedLoader.requestNextPage()
    }

    /**
     * Splits the list into a header shift and the rows, then sets up the header's action buttons
     * for that shift's state.
     */
    private fun setShifts(shifts: List<ShiftListItem>) {
        // The first shift not ended becomes the header; e.g. [ended A, open B, open C] gives top B
        // and rows [A, C].
        val top = shifts.firstOrNull { it.lastActivityType != ShiftActivity.ActivityType.END_SHIFT }

        // top may be null here; the status extensions are called on the nullable value.
        iconImageView.setImageResource(top.statusImageResource())
        subtitleTextView.text = getString(top.statusStringResource())

        // Removes every item equal to top, not only its first occurrence.
        this.shifts = shifts.filterNot { it == top }

        shiftAdapter.shifts = this.shifts
        shiftAdapter.notifyDataSetChanged()

        // The break duration label is hidden on every call.
        breakDurationTextView.visibleOrGone(false)

        if (top != null) {
            // The header's second line shows when the top shift started, as hours and minutes.
            lblSecondary.setTextOrGone(getString(R.string.text_shift_started, top.startTime.toFormattedString("HH:mm", Locale.getDefault())))

            todayShift.setOnClickListener { TimesheetActivity.Builder(top.user, top.id).startFrom(this) }

            // Query current top shift for activities
                NetworkServices.getInstance().attendanceAPI.getShiftById(top.id).subscribeOnceUI {
                    // Only a successful result updates the title through ShiftTitleUpdater.
                    it.onSuccess(ShiftTitleUpdater(this, top))
                }
            }
         else {
            // No open shift: the title invites the user to clock on.
            titleTextView.text = getString(R.string.message_clock_on)
            lblSecondary.visibleOrGone(false)
        }

        val builder = superBuilder as Builder

        // Actions taken from this screen are recorded for the viewed user when one was passed,
        // else for the stored user.
        val userId = builder.user?.id ?: persistenceServices.userId

        button_container.visibleOrGone(true)
        // top never has END_SHIFT by how it was chosen, so this branch runs whenever there is an
        // open shift.
        if (top != null && top.lastActivityType != ShiftActivity.ActivityType.END_SHIFT) {
            leftButton.visibleOrGone(true)
            leftButton.text = getString(R.string.end_shift_title)
            leftButton.isEnabled = true
            val activity = this
            // The button is disabled before the request so that repeated taps cannot send the
            // end-shift activity more than once.
            leftButton.setOnClickListener {
                leftButton.isEnabled = false
                val activities = listOf<ShiftActivity>(attendanceManager.createActivity(ShiftActivity.ActivityType.END_SHIFT))
                attendanceManager.getShift(top.id).subscribeOnce(EndShiftHandler(activity, activities, userId))
            }

            // Not on a break: the left button ends the shift and the right button starts a break.
            if (top.lastActivityType != ShiftActivity.ActivityType.START_BREAK) {
                rightButton.visibleOrGone(true)
                rightButton.text = getString(R.string.text_start_break)
                rightButton.isEnabled = true
                rightButton.setOnClickListener {
                    rightButton.isEnabled = false
                    val activities = listOf<ShiftActivity>(attendanceManager.createActivity(ShiftActivity.ActivityType.START_BREAK))
                    attendanceManager.getShift(top.id).subscribeOnce(StartBreakHandler(activity, activities, userId))
                }
            }

            // On a break: only the right button shows, and it ends the break.
            if (top.lastActivityType == ShiftActivity.ActivityType.START_BREAK) {
                leftButton.visibleOrGone(false)
                rightButton.visibleOrGone(true)
                rightButton.text = getString(R.string.end_break_title)
                rightButton.isEnabled = true
                rightButton.setOnClickListener {
                    rightButton.isEnabled = false
                    val activities = listOf<ShiftActivity>(attendanceManager.createActivity(ShiftActivity.ActivityType.END_BREAK))
                    attendanceManager.getShift(top.id).subscribeOnce(EndBreakHandler(activity, activities, userId))
                }
            }

            todayShift?.visibleOrGone(true)

        }
        else {
            // No open shift: only the right button shows, and it clocks on.
            rightButton.visibleOrGone(true)
            rightButton.text = getString(R.string.text_clock_on)
            rightButton.isEnabled = true
            val activity = this
            rightButton.setOnClickListener {
                rightButton.isEnabled = false
                // A new shift is created, then given the viewed user's id before it is submitted.
                attendanceManager.submitShift(attendanceManager.createShift().copy(userId=userId)).subscribeOnce(
                    RightButtonShiftResultHandler(activity))
            }
            leftButton.visibleOrGone(false)

            todayShift?.visibleOrGone(true)
        }
    }

    /**
     * Lists the non-header shifts; its shifts reference is replaced by setShifts before
     * notifyDataSetChanged.
     */
    private inner class ShiftAdapter(var shifts: List<ShiftListItem>): RecyclerView.Adapter<ShiftAdapter.ShiftView>() {

        inner class ShiftView(private val view: View) : RecyclerView.ViewHolder(view)
        {
            /**
             * A null item leaves the recycled row as it was.
             */
            fun setItem(shift: ShiftListItem?) {
                if (shift == null) return

                val activity = this@AttendanceTrackingActivity

                view.iconImageView.setImageResource(shift.statusImageResource())
                // Only END_SHIFT and UNKNOWN get their own text; all other types read as in
                // progress.
                val statusString: String = when (shift.lastActivityType) {
                    ShiftActivity.ActivityType.START_SHIFT -> getString(R.string.status_in_progress_enum)
                    ShiftActivity.ActivityType.START_TASK -> getString(R.string.status_in_progress_enum)
                    ShiftActivity.ActivityType.START_BREAK -> getString(R.string.status_in_progress_enum)
                    ShiftActivity.ActivityType.END_BREAK -> getString(R.string.status_in_progress_enum)
                    ShiftActivity.ActivityType.ENTER_SITE -> getString(R.string.status_in_progress_enum)
                    ShiftActivity.ActivityType.END_TASK -> getString(R.string.status_in_progress_enum)
                    ShiftActivity.ActivityType.EXIT_SITE -> getString(R.string.status_in_progress_enum)
                    ShiftActivity.ActivityType.END_SHIFT -> getString(R.string.text_timesheet_completed)
                    ShiftActivity.ActivityType.UNKNOWN -> getString(R.string.text_timesheet_not_started)
                }

                // Shown again here because a recycled row may have been hidden by the UNKNOWN
                // branch.
                view.lblTertiary.visibleOrGone(true)
                // Completed shift: show its start, its end and the duration in between.
                if (shift.lastActivityType == ShiftActivity.ActivityType.END_SHIFT) {
                    val stop = shift.stopTime

                    if (stop != null) {
                        // duration is taken as minutes; without it the span is measured in ms,
                        // e.g. 09:00 to 17:30 gives 30600000 / 1000 = 30600 seconds.
                        val durationInSeconds = shift.duration?.let { it * 60 } ?: ((stop.time - shift.startTime.time) / 1000)
                        val durationString = DateUtil.humanDurationString(durationInSeconds)
                        // A blank duration string falls back to "- 0m".
                        val dateStr = if (durationString.isNullOrBlank()) "- 0m" else " - $durationString"

                        // When startTime.isEqual(stop) holds, the title shows one date and the
                        // labels show only times; otherwise both dates and full date-times are
                        // shown.
                        if (shift.startTime.isEqual(stop)) {
                            view.titleTextView.text = shift.startTime.toFormattedString("dd/MMM/yyyy", Locale.getDefault()) + dateStr
                            view.lblSecondary.text = getString(R.string.text_shift_started, shift.startTime.toFormattedString("HH:mm", Locale.getDefault()))
                            view.lblTertiary.text = getString(R.string.text_shift_completed, stop.toFormattedString("HH:mm", Locale.getDefault()))
                        }
                        else {
                            view.titleTextView.text = shift.startTime.toFormattedString("dd/MMM/yyyy", Locale.getDefault()) + " - " + stop.toFormattedString("dd/MMM/yyyy", Locale.getDefault()) + dateStr
                            view.lblSecondary.text = getString(R.string.text_shift_started, shift.startTime.toFormattedString("dd/MMM/yyyy HH:mm", Locale.getDefault()))
                            view.lblTertiary.text = getString(R.string.text_shift_completed, stop.toFormattedString("dd/MMM/yyyy HH:mm", Locale.getDefault()))
                        }
                    }
                    else if (shift.lastActivityTime != null) {
                        // No stop time: the last activity time stands in as the end of the shift.
                        val lastTime = shift.lastActivityTime
                        val durationInSeconds = shift.duration?.let { it * 60 } ?: ((lastTime.time - shift.startTime.time) / 1000)
                        val durationString = DateUtil.humanDurationString(durationInSeconds)
                        val dateStr = if (durationString.isNullOrBlank()) "- 0m" else " - $durationString"

                        if (shift.startTime.isEqual(lastTime)) {
                            view.titleTextView.text = shift.startTime.toFormattedString("dd/MMM/yyyy", Locale.getDefault()) + dateStr
                            view.lblSecondary.text = getString(R.string.text_shift_started, shift.startTime.toFormattedString("HH:mm", Locale.getDefault()))
                            view.lblTertiary.text = getString(R.string.text_shift_completed, lastTime.toFormattedString("HH:mm", Locale.getDefault()))
                        }
                        else {
                            view.titleTextView.text = shift.startTime.toFormattedString("dd/MMM/yyyy", Locale.getDefault()) + " - " + lastTime.toFormattedString("dd/MMM/yyyy", Locale.getDefault()) + dateStr
                            view.lblSecondary.text = getString(R.string.text_shift_started, shift.startTime.toFormattedString("dd/MMM/yyyy HH:mm", Locale.getDefault()))
                            view.lblTertiary.text = getString(R.string.text_shift_completed, lastTime.toFormattedString("dd/MMM/yyyy HH:mm", Locale.getDefault()))
                        }
                    }
                }
                else if (shift.lastActivityType == ShiftActivity.ActivityType.UNKNOWN
                    && shift.lastActivityTime!= null) {

                    // A shift with an unknown last activity is measured up to now and shows its
                    // status text instead of a start time.
                    val durationInSeconds = shift.duration?.let { it * 60 } ?: ((Date().time - shift.startTime.time) / 1000)
                    val durationString = DateUtil.humanDurationString(durationInSeconds)
                    val dateStr = if (durationString.isNullOrBlank()) "- 0m" else " - $durationString"
                    view.titleTextView.text = getString(R.string.text_shift_time, shift.startTime.toFormattedString("dd/MMM/yyyy", Locale.getDefault())) + dateStr
                    view.lblSecondary.text = statusString
                    view.lblTertiary.visibleOrGone(false)
                }
                else {
                    // Open shifts, and UNKNOWN ones without a last activity time, are measured up
                    // to now.
                    val durationInSeconds = shift.duration?.let { it * 60 } ?: ((Date().time - shift.startTime.time) / 1000)
                    val durationString = DateUtil.humanDurationString(durationInSeconds)
                    val dateStr = if (durationString.isNullOrBlank()) "- 0m" else " - $durationString"
                    view.titleTextView.text = shift.startTime.toFormattedString("dd/MMM/yyyy", Locale.getDefault()) + dateStr
                    view.lblSecondary.text = getString(R.string.text_shift_started, shift.startTime.toFormattedString("HH:mm", Locale.getDefault()))
                    // Shows the status text with the time of the last activity.
                    view.lblTertiary.text = getString(R.string.action_at_time_label, statusString, shift.lastActivityTime?.toFormattedString("dd/MMM/yyyy HH:mm", Locale.getDefault()))
                }

                // Tapping a row opens that shift's timesheet for the shift's own user.
                view.setOnClickListener {
                    val userId = shift.user
                    TimesheetActivity.Builder(userId, shift.id).startFrom(activity)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShiftView {
            return ShiftView(LayoutInflater.from(parent.context).inflate(R.layout.list_item_timesheet, parent, false))
        }

        override fun onBindViewHolder(holder: ShiftView, position: Int) {

            // Requests more when fewer than ten rows remain past this one; e.g. 25 items at
            // position 16 leaves 9 and asks for the next page.
            if (itemCount - position < 10) {
                moreDataNeeded()
            }

            // getOrNull keeps an out-of-range position from throwing; setItem then leaves the row
            // unchanged.
            val shift = shifts.getOrNull(position)
            holder.setItem(shift)
        }

        override fun getItemCount(): Int {
            return shifts.size
        }
    }
}
