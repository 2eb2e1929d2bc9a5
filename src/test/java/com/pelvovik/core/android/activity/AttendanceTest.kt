/*
 * Drives the attendance screens under Robolectric against a reseeded backend, checking both the
 * visible buttons and labels and the shifts the backend stored. Each test logs in, reaches
 * AttendanceTrackingActivity from the Account tab through openAttendance, then acts through tap
 * and waits with idleUntil until the UI or the store matches. The controller kept in main is
 * shared by the badge helpers and torn down in close. Helpers such as today, guardShifts and
 * lastActivityOfToday write and read the backend store directly, so a test can seed an open shift
 * before logging in and then check what the app's clicks recorded.
 */
package com.pelvovik.core.android.activity

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.fragment.AccountFragment
import com.pelvovik.srm.operator.android.activity.MainActivity
import com.pelvovik.srm.operator.android.closeLaunched
import com.pelvovik.srm.operator.android.grantLocation
import com.pelvovik.srm.operator.android.idleUntil
import com.pelvovik.srm.operator.android.launch
import com.pelvovik.srm.operator.android.logIn
import com.pelvovik.srm.operator.android.StandInTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import android.os.Looper
import android.os.SystemClock
import java.net.URI
import java.time.Duration
import java.time.Instant
import server.now
import server.objects
import server.set
import server.str
import server.json

/** Account ▸ Attendance: clocking on and off, breaks, the account badge, timesheets and a team lead's view. */
@RunWith(RobolectricTestRunner::class)
class AttendanceTest : StandInTest() {
    /**
     * Set only by startMain. The badge helpers dereference it with !!, so startMain must run
     * first, either directly or through openAttendance's default argument.
     */
    private var main: ActivityController<MainActivity>? = null

    /** Each test starts from the seed: the stand-in starts again on the port the app was given. */
    @Before
    fun reseed() {
        // Stopping before starting gives every test a fresh store loaded from seed.json, on the
        // same port the app's base URL system property already points at.
        backend.stop()
        backend.start(URI(System.getProperty("pelvovik.api.baseUrl")).port, "stubs/server/seed.json")
        // The device's clock: the real time (the stand-in stamps with it), moved on a minute before each action.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        grantLocation()
    }

    /**
     * Use this instead of a bare performClick for any action that records an activity, so the
     * device clock moves strictly forward between actions.
     */
    private fun tap(button: Button) {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 60_000)
        button.performClick()
    }

    @After
    fun close() {
        // Runs the lifecycle in order: pause, stop, destroy. The safe calls skip it when a test
        // never started the main screen.
        main?.pause()?.stop()?.destroy()
        // Closes the activities opened through launch, which main does not hold.
        closeLaunched()
    }

    /**
     * setup() takes the activity through create, start and resume. The controller is stored in
     * main before the activity is returned.
     */
    private fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { main = it }.get()

    /**
     * Null while the Account tab has no badge, so an idleUntil that compares it with a colour
     * keeps waiting instead of failing.
     */
    private fun badgeColour(): Int? = main!!.get().findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        .getBadge(R.id.action_account)?.backgroundColor

    /** Leaves the main screen and comes back to it, as the user does after the attendance screen. */
    private fun badgeAfterReturning(colour: Int) {
        // Pausing and resuming the same controller runs the screen's resume work again without
        // building a new activity.
        main!!.pause().resume()
        // ContextCompat.getColor turns the resource id into the colour int that backgroundColor
        // holds, so the two can be compared.
        idleUntil { badgeColour() == ContextCompat.getColor(main!!.get(), colour) }
    }

    /** Account ▸ Attendance tracking, from the main screen. */
    private fun openAttendance(home: MainActivity = startMain()): AttendanceTrackingActivity {
        // single() throws unless exactly one AccountFragment is attached.
        val account = home.supportFragmentManager.fragments.filterIsInstance<AccountFragment>().single()
        // The row is clicked only once it is shown.
        idleUntil { account.requireView().findViewById<View>(R.id.attendanceTrackingView).visibility == View.VISIBLE }
        account.requireView().findViewById<TextView>(R.id.attendanceTrackingView).performClick()
        // The click only records the intent on the shadow activity; launch starts the screen it
        // names.
        return launch(AttendanceTrackingActivity::class.java, shadowOf(home).nextStartedActivity)
    }

    /**
     * Saves an open shift that started now and has one START_SHIFT activity. For example,
     * today("sh-today") stores shift "sh-today" with activity "sh-today-a" for u-guard.
     */
    private fun today(id: String, userId: String = "u-guard") = backend.store.save("shifts", json("id" to id, "userId" to userId, "startTime" to now(),
        "activities" to listOf(json("id" to "$id-a", "activityTime" to now(), "activityType" to "START_SHIFT"))))

    /**
     * Opens the row's DatePickerDialog, sets the date, confirms with the positive button, then
     * waits until the dialog is no longer showing.
     */
    private fun pickDate(row: View, year: Int, month: Int, day: Int) {
        row.performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(year, month, day) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { !ShadowDialog.getLatestDialog().isShowing }
    }

    /**
     * Includes the seed's sh-1 together with any shifts a test or the app added for u-guard.
     */
    private fun guardShifts() = backend.store.all("shifts").filter { it.str("userId") == "u-guard" }

    /**
     * Ignores sh-1 and requires exactly one other guard shift, so it throws when there are none or
     * several. The result is the type of the activity whose activityTime string compares highest,
     * or null if there are no activities.
     */
    private fun lastActivityOfToday() = guardShifts().single { it.str("id") != "sh-1" }.objects("activities")
        .maxByOrNull { it.str("activityTime")!! }?.str("activityType")

    private fun Activity.header() = findViewById<TextView>(R.id.filterTextView).text.toString()

    private fun Activity.button(id: Int) = findViewById<Button>(id)
    /**
     * The right button must be visible, enabled and show the right label. The left button must be
     * gone when left is null; otherwise it must be visible with its label, and its enabled state
     * is not checked.
     */
    private fun Activity.offers(left: Int?, right: Int) =
        button(R.id.rightButton).let { it.visibility == View.VISIBLE && it.isEnabled && it.text == getString(right) } &&
            button(R.id.leftButton).let { if (left == null) it.visibility == View.GONE else it.visibility == View.VISIBLE && it.text == getString(left) }

    @Test
    fun clockOnBreakAndClockOffFromTheAccountTab() {
        logIn("gabe.lindqvist@harbourguard.example", "Harbour-guard-1")
        val home = startMain()
        // Before clocking on, the badge is red.
        idleUntil { badgeColour() == ContextCompat.getColor(home, R.color.sr_red) }

        val attendance = openAttendance(home)
        // With no open shift, only Clock on is offered.
        idleUntil { attendance.offers(null, R.string.text_clock_on) }

        tap(attendance.button(R.id.rightButton))
        // Once clocked on, the screen offers End shift on the left and Start break on the right,
        // and the store records START_SHIFT.
        idleUntil { attendance.offers(R.string.end_shift_title, R.string.text_start_break) }
        assertEquals("START_SHIFT", lastActivityOfToday())
        assertEquals(attendance.getString(R.string.text_clocked_on), attendance.findViewById<TextView>(R.id.subtitleTextView).text)
        badgeAfterReturning(R.color.sr_green)

        tap(attendance.button(R.id.rightButton))
        // During a break, the left button is hidden and the right button offers End break. The
        // badge turns orange.
        idleUntil { attendance.offers(null, R.string.end_break_title) }
        assertEquals("START_BREAK", lastActivityOfToday())
        badgeAfterReturning(R.color.sr_orange)

        tap(attendance.button(R.id.rightButton))
        idleUntil { attendance.offers(R.string.end_shift_title, R.string.text_start_break) }
        assertEquals("END_BREAK", lastActivityOfToday())
        badgeAfterReturning(R.color.sr_green)

        // The left button ends the shift, which brings back Clock on alone and the red badge.
        tap(attendance.button(R.id.leftButton))
        idleUntil { attendance.offers(null, R.string.text_clock_on) }
        assertEquals("END_SHIFT", lastActivityOfToday())
        // Sorting by activityTime gives the full order of the four recorded steps on the new
        // shift.
        assertEquals(listOf("START_SHIFT", "START_BREAK", "END_BREAK", "END_SHIFT"),
            guardShifts().single { it.str("id") != "sh-1" }.objects("activities").sortedBy { it.str("activityTime") }.map { it.str("activityType") })
        badgeAfterReturning(R.color.sr_red)
    }

    @Test
    fun todaysTimesheetTakesABreakAndEndsTheShift() {
        // The shift is seeded before login, so the attendance screen opens with it already
        // running.
        today("sh-today")
        logIn("gabe.lindqvist@harbourguard.example", "Harbour-guard-1")
        val attendance = openAttendance()
        idleUntil { attendance.offers(R.string.end_shift_title, R.string.text_start_break) }
        attendance.findViewById<View>(R.id.todayShift).performClick()
        // The today row opens a TimesheetActivity, which offers the same two actions as the
        // attendance screen.
        val timesheet = launch(TimesheetActivity::class.java, shadowOf(attendance).nextStartedActivity)
        idleUntil { timesheet.offers(R.string.end_shift_title, R.string.text_start_break) }

        tap(timesheet.button(R.id.rightButton))
        idleUntil { lastActivityOfToday() == "START_BREAK" && timesheet.offers(null, R.string.end_break_title) }
        tap(timesheet.button(R.id.rightButton))
        idleUntil { lastActivityOfToday() == "END_BREAK" && timesheet.offers(R.string.end_shift_title, R.string.text_start_break) }
        tap(timesheet.button(R.id.leftButton))
        // After the shift ends, the timesheet hides its whole button container.
        idleUntil { lastActivityOfToday() == "END_SHIFT" && timesheet.findViewById<View>(R.id.button_container).visibility == View.GONE }
        val clocks = timesheet.findViewById<android.widget.LinearLayout>(R.id.clocksContainer)
        // The clock rows run newest first. mapNotNull skips children that have no titleTextView.
        assertEquals(listOf(R.string.end_shift_title, R.string.text_break_finished, R.string.text_break_started, R.string.text_clocked_on).map { timesheet.getString(it) },
            (0 until clocks.childCount).mapNotNull { clocks.getChildAt(it).findViewById<TextView>(R.id.titleTextView)?.text?.toString() })
    }

    @Test
    fun aShiftStartedWhileOnATaskShowsYellow() {
        // The user's operational status is set to ON_TASK in the store before login. Together with
        // an open shift, this gives a yellow badge instead of green.
        backend.store.get("users", "u-guard")!!.getAsJsonObject("operational").addProperty("status", "ON_TASK")
        today("sh-today")
        logIn("gabe.lindqvist@harbourguard.example", "Harbour-guard-1")
        val home = startMain()
        idleUntil { badgeColour() == ContextCompat.getColor(home, R.color.sr_yellow) }
    }

    @Test
    fun aTimesheetShowsItsActivitiesAndTheListFiltersByDate() {
        today("sh-today")
        logIn("gabe.lindqvist@harbourguard.example", "Harbour-guard-1")
        val attendance = openAttendance()
        val list = attendance.findViewById<RecyclerView>(R.id.timesheetRecyclerView)
        // Each poll advances the main looper by 20 ms so that delayed work runs. The test waits
        // for one list row, a laid-out first child and the open-shift buttons.
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); list.adapter!!.itemCount == 1 && list.getChildAt(0) != null && attendance.offers(R.string.end_shift_title, R.string.text_start_break) }
        // The open shift sits in the header above the list, the closed one is the row.
        assertEquals(attendance.getString(R.string.description_fetched_results, "1", "2"), attendance.header())

        // Row 0 is the closed sh-1 shift. Its timesheet lists only clocked-on and end-shift rows
        // and shows no buttons.
        list.getChildAt(0).performClick()
        val timesheet = launch(TimesheetActivity::class.java, shadowOf(attendance).nextStartedActivity)
        val clocks = timesheet.findViewById<android.widget.LinearLayout>(R.id.clocksContainer)
        idleUntil { clocks.childCount > 0 }
        val titles = (0 until clocks.childCount).mapNotNull { clocks.getChildAt(it).findViewById<TextView>(R.id.titleTextView)?.text?.toString() }
        assertEquals(listOf(timesheet.getString(R.string.end_shift_title), timesheet.getString(R.string.text_clocked_on)), titles)
        assertEquals(View.GONE, timesheet.findViewById<View>(R.id.button_container).visibility)

        attendance.findViewById<View>(R.id.filterButtonLayout).performClick()
        // The filter button starts TimesheetFilterActivity, which is launched by hand like the
        // other screens.
        val filter = launch(TimesheetFilterActivity::class.java, shadowOf(attendance).nextStartedActivity)
        pickDate(filter.findViewById(R.id.fromTimeLayout), 2025, 5, 1)
        pickDate(filter.findViewById(R.id.toTimeLayout), 2025, 5, 3)
        // Applying the filter leaves one filter on the attendance screen and one matching row. The
        // buttons switch to Clock on alone.
        filter.findViewById<View>(R.id.updateButton).performClick()
        idleUntil { attendance.filter.count() == 1 && attendance.offers(null, R.string.text_clock_on) }
        assertEquals(1, list.adapter!!.itemCount)
        // The header switches to the matching-filters text, formatted with three ones.
        assertEquals(attendance.getString(R.string.description_fetched_matching_filters, "1", "1", "1"), attendance.header())
    }

    @Test
    fun scrollingToTheEndOfMoreThanOnePageOfShiftsShowsEachOnceUnderItsCount() {
        (2..25).forEach { backend.store.save("shifts", backend.store.get("shifts", "sh-1")!!.deepCopy().set("id", "sh-$it")) }
        logIn("gabe.lindqvist@harbourguard.example", "Harbour-guard-1")
        val attendance = openAttendance()
        val list = attendance.findViewById<RecyclerView>(R.id.timesheetRecyclerView)
        // The first load shows 20 rows out of 25.
        idleUntil { list.adapter!!.itemCount == 20 }
        assertEquals(attendance.getString(R.string.description_fetched_results, "20", "25"), attendance.header())

        // Scrolling to the last loaded row brings in the next page.
        list.scrollToPosition(19)
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); list.adapter!!.itemCount > 20 }
        // An extra second of idling lets any further load run, so the check below catches rows
        // shown twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(25, list.adapter!!.itemCount)
        assertEquals(attendance.getString(R.string.description_fetched_results, "25", "25"), attendance.header())
    }

    @Test
    fun aTeamLeadOpensATeamMembersAttendance() {
        // A guard who leads a team with one other guard.
        val lead = backend.store.get("users", "u-guard")!!
        // The copy is taken before isTeamLead is set on the original, so the second user does not
        // get the flag.
        backend.store.save("users", lead.deepCopy().also { it.getAsJsonObject("general").apply {
            addProperty("id", "u-guard-2"); addProperty("firstName", "Noor"); addProperty("lastName", "Ali"); addProperty("email", "noor.ali@harbourguard.example") } })
        lead.getAsJsonObject("general").addProperty("isTeamLead", true)
        // The team member has an open shift, so their screen later offers End shift and Start
        // break.
        today("sh-noor", "u-guard-2")
        logIn("gabe.lindqvist@harbourguard.example", "Harbour-guard-1")
        val attendance = openAttendance()
        val teamMember = attendance.findViewById<View>(R.id.viewTeamMember)
        // The team member row is shown for a team lead.
        assertEquals(View.VISIBLE, teamMember.visibility)

        teamMember.performClick()
        // Waits until the click has produced an intent for the picker.
        idleUntil { shadowOf(attendance).peekNextStartedActivity() != null }
        val picker = launch(PickItemActivity::class.java, shadowOf(attendance).nextStartedActivity)
        val rows = picker.findViewById<ListView>(R.id.listView)
        // Reading starts at index 1, so adapter row 0 is left out. Only the second user is
        // expected.
        val names = (1 until rows.adapter.count).map { (rows.adapter.getItem(it) as com.pelvovik.core.android.model.entity.User).displayName() }
        assertEquals(listOf("Noor Ali"), names)
        rows.performItemClick(null, 1, 0)
        picker.findViewById<Button>(R.id.button).performClick()

        // Picking the member makes the attendance screen start another AttendanceTrackingActivity
        // for that user.
        val member = launch(AttendanceTrackingActivity::class.java, shadowOf(attendance).nextStartedActivity)
        idleUntil { member.offers(R.string.end_shift_title, R.string.text_start_break) }
        assertTrue(member.findViewById<TextView>(R.id.nameValueText).text.startsWith("Noor Ali"))
        // The team member row is hidden on the member's own screen.
        assertEquals(View.GONE, member.findViewById<View>(R.id.viewTeamMember).visibility)
    }
}
