/*
 * Drives the task screens against the test backend. Each test logs in as one role and opens a
 * screen by scan, from a bare host activity or inside Fragtivity. It acts through the screen's
 * views, then waits until backend.store holds the expected task, join or media. The TaskManager
 * singleton is renewed before each test, and again after it together with a new backend, so no
 * state crosses from one test to the next. Calling newTaskManager inside a test acts as an app
 * restart. The private helpers only open screens, read rows and texts or fill one evidence row,
 * and keep no state of their own.
 */
package com.pelvovik.srm.operator.android

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.Manifest
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.pelvovik.core.android.activity.DialogActivity
import com.pelvovik.core.android.activity.EditEvidenceActivity
import com.pelvovik.core.android.activity.EditItemActivity
import com.pelvovik.core.android.activity.EditListActivity
import com.pelvovik.core.android.activity.Fragtivity
import com.pelvovik.core.android.activity.LoginActivity
import com.pelvovik.core.android.activity.PickAudioActivity
import com.pelvovik.core.android.activity.PickImageActivity
import com.pelvovik.core.android.activity.TaskFilterActivity
import com.pelvovik.core.android.activity.PickItemActivity
import com.pelvovik.core.android.activity.TaskActivity
import com.pelvovik.core.android.activity.TaskEditActivity
import com.pelvovik.core.android.fragment.HomeFragment
import com.pelvovik.core.android.fragment.TasksFragment
import com.pelvovik.core.android.fragment.TasksOverviewFragment
import com.pelvovik.core.android.model.extensions.stringResource
import com.pelvovik.core.android.model.entity.PatrolDefinition
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.notifications.DueNotificationReceiver
import com.pelvovik.core.android.service.MediaManager
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.srm.operator.android.activity.MainActivity
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.at
import server.bool
import server.json
import server.set
import server.str
import java.net.URL
import java.util.Date

/** Tasks: opened by a scan, started, completed with evidence, resolved, given subtasks, and their reminders and queue. */
@RunWith(RobolectricTestRunner::class)
class TasksTest : StandInTest() {
    /**
     * Runs before each test, so even the first test of a run works with a newly made TaskManager.
     */
    @Before
    fun newStart() = newTaskManager()

    /** The next test's app, of this class or another, starts against a fresh stand-in and TaskManager, out of reach of this one's leftover calls. */
    @After
    fun close() {
        closeLaunched()
        // backend is reassigned here. Helpers such as stored read it at each call, so the next
        // test's helpers reach the new one.
        backend.stop()
        backend = startBackend()
        newTaskManager()
    }

    /**
     * A getter, not a stored value: each use calls getInstance again, so after newTaskManager it
     * reaches the new manager.
     */
    private val tasks get() = TaskManager.getInstance()

    /**
     * The task record the backend holds for this id; str, at and bool read its fields.
     */
    private fun stored(id: String) = backend.store.get("tasks", id)

    /**
     * A substring match over every text shown under the window's decor view, so a label inside a
     * longer text also counts.
     */
    private fun shows(activity: Activity, text: String) = shownTexts(activity.window.decorView).any { it.contains(text) }

    /**
     * Opens TaskActivity as the app does, through startForTask, from a plain Activity that exists
     * only to start it. The returned screen is the TaskActivity that next takes from that host.
     */
    private fun taskScreen(task: TaskItem): TaskActivity {
        val host = launch(Activity::class.java)
        TaskActivity.startForTask(host, task)
        return next(host, TaskActivity::class.java)
    }

    /** The cleaner scans a code from the Home tab's left button (or its menu's scan entry). */
    private fun scanOnHome(code: String, main: MainActivity = logInAndLoadTasks("chen.wu@harbourguard.example", "Harbour-cln-1")): MainActivity {
        // The Home tab's fragment; first throws if main holds none.
        val home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
        home.requireView().findViewById<View>(R.id.leftButton).performClick()
        // The left button either starts the scanner at once or opens a menu. The menu's first
        // entry is clicked only when the button started nothing for result.
        if (shadowOf(main).peekNextStartedActivityForResult() == null)
            home.requireView().findViewById<ViewGroup>(R.id.leftButtonMenuView).getChildAt(0).performClick()
        scan(main, code)
        return main
    }

    @Test
    fun aScannedStarterCodeOpensTheTaskWhichIsStartedCompletedWithEvidenceAndResolved() {
        // The default main screen belongs to the cleaner, logged in with the tasks loaded.
        val main = scanOnHome("QR-EXIT-N")

        val screen = next(main, TaskActivity::class.java)
        assertEquals("North exit door closes", screen.findViewById<TextView>(R.id.nameTextView).text.toString())
        tap(screen, R.id.startButton)
        // The start must reach the backend as IN_PROGRESS before the same button reads as the
        // resolve action.
        idleUntil { stored("t-sec-1a").str("status") == "IN_PROGRESS" }
        assertEquals(screen.getString(R.string.resolve_action), screen.findViewById<Button>(R.id.startButton).text.toString())

        // A lambda, so the first evidence row is looked up anew at each click rather than held
        // from before the scan.
        val evidence = { screen.findViewById<ViewGroup>(R.id.evidenceContainer).getChildAt(0) }
        evidence().performClick()
        scan(screen, "QR-SOMETHING-ELSE")
        assertTrue(shows(screen, screen.getString(R.string.task_evidence_qr_code_is_wrong)))
        // Checked on the local task: a wrong code leaves its first evidence not completed.
        // Comparing with == true counts null as not completed too.
        assertFalse(tasks.getTaskWithId("t-sec-1a")!!.evidenceList.first().completed == true)

        evidence().performClick()
        scan(screen, "QR-EXIT-N")
        // The right code completes the first evidence, and the backend's copy must come to say so.
        idleUntil { (stored("t-sec-1a").at("evidence")?.asJsonArray?.get(0)).bool("completed") == true }

        // The same button now resolves. With all evidence done, the task ends RESOLVED_COMPLETE,
        // the screen finishes and a finish time is stored.
        tap(screen, R.id.startButton)
        idleUntil { stored("t-sec-1a").str("status") == "RESOLVED_COMPLETE" }
        assertTrue(screen.isFinishing)
        assertNotNull(stored("t-sec-1a").str("timeFinished"))
    }

    @Test
    fun resolvingWithEvidenceMissingAsksAndThenResolvesIncomplete() {
        logInAndLoadTasks("chen.wu@harbourguard.example", "Harbour-cln-1")
        val screen = taskScreen(tasks.getTaskWithId("t-clean-1")!!)
        // Started first, so the next tap on the same button resolves instead.
        tap(screen, R.id.startButton)

        // The checkbox row toggles its evidence; the photo stays missing.
        screen.findViewById<ViewGroup>(R.id.evidenceContainer).getChildAt(0).performClick()
        settle()
        // The toggle is read from the local task once settle has let the click's work finish.
        assertTrue(tasks.getTaskWithId("t-clean-1")!!.evidenceList.first().completed == true)

        tap(screen, R.id.startButton)
        // With the photo still missing, resolving opens a dialog for an answer instead of
        // resolving at once.
        val dialog = next(screen, DialogActivity::class.java)
        assertTrue(shows(dialog, screen.getString(R.string.task_incomplete_evidence_label_label)))
        // Confirming resolves anyway. The status becomes RESOLVED_INCOMPLETE, and the checkbox
        // evidence is still sent as completed.
        tap(dialog, R.id.positiveButton)
        idleUntil { stored("t-clean-1").str("status") == "RESOLVED_INCOMPLETE" }
        assertEquals(true, (stored("t-clean-1").at("evidence")?.asJsonArray?.get(0)).bool("completed"))
    }

    @Test
    fun aNewSubtaskIsCreatedNamedAndJoinedToItsTask() {
        logInAndLoadTasks("maya.patel@harbourguard.example", "Harbour-mnt-1")
        val screen = taskScreen(tasks.getTaskWithId("t-maint-1")!!)
        // The add button opens a picker. Its first row leads to a new TaskActivity, and that
        // screen opens the editor for the new subtask.
        tap(screen, R.id.addSubtaskButton)
        val picker = next(screen, PickItemActivity::class.java)
        picker.findViewById<ListView>(R.id.listView).apply { performItemClick(adapter.getView(0, null, this), 0, 0) }
        settle()

        val subtask = next(screen, TaskActivity::class.java)
        val editor = next(subtask, TaskEditActivity::class.java)
        nameTask(editor, "Roof door locked")
        assertEquals("Roof door locked", editor.findViewById<TextView>(R.id.nameTextView).text.toString())
        // saveTask is given the category and type to choose before saving.
        saveTask(editor, "Maintenance", "Repair")

        // The subtask counts as joined once a join record pairs t-maint-1 with the id the backend
        // gave the new task.
        idleUntil { backend.store.all("tasks").any { it.str("name") == "Roof door locked" } }
        val created = backend.store.all("tasks").first { it.str("name") == "Roof door locked" }
        idleUntil { backend.store.all("joins").any { it.str("taskId") == "t-maint-1" && it.str("subtaskId") == created.str("id") } }
    }

    @Test
    fun myTaskIsFetchedOnLoginSoItsCodeOpensItOnHomeAndItsReminderRaisesWhenDue() {
        // Due 120_000 ms, two minutes, from now, so the reminder lies in the future.
        val due = Date(System.currentTimeMillis() + 120_000)
        // Saved before the login, so the task can reach the app only through the fetch that
        // follows the login. Its finishBefore is written as RFC 3339 text.
        backend.store.save("tasks", json("id" to "t-due-1", "name" to "Lock the car park", "status" to "NEW", "assigneeId" to "u-cln", "scanCode" to "QR-CAR-PARK",
            "securityCompanyId" to "sc-1", "schedule" to json("finishBefore" to Rfc3339DateJsonAdapter().toJsonValue(due))))
        grantLocation()
        val login = launch(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.usernameEditText).setText("chen.wu@harbourguard.example")
        login.findViewById<EditText>(R.id.passwordEditText).setText("Harbour-cln-1")
        // The test waits until the login button is enabled before tapping it.
        idleUntil { login.findViewById<View>(R.id.loginButton).isEnabled }
        tap(login, R.id.loginButton)
        // The cleaner declines to keep the login for the fingerprint.
        idleUntil { shadowOf(login).peekNextStartedActivityForResult() != null }
        val offer = shadowOf(login).nextStartedActivityForResult.intent
        assertEquals(DialogActivity::class.java.name, offer.component?.className)
        // The offer was started for result, so it is launched from its own intent here and
        // answered with its negative button.
        tap(launch(DialogActivity::class.java, offer), R.id.negativeButton)
        assertTrue(login.isFinishing)
        // The login hands over to the main screen, started anew.
        val main = launch(MainActivity::class.java)
        val context = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // Compared in milliseconds with due.time, so the reminder must be set for exactly the
        // task's finishBefore.
        idleUntil { alarms.scheduledAlarms.any { it.triggerAtTime == due.time } }
        // Home, reached after the fetch, opens the fetched task by its scan code.
        scanOnHome("QR-CAR-PARK", main)
        assertEquals("Lock the car park", next(main, TaskActivity::class.java).findViewById<TextView>(R.id.nameTextView).text.toString())

        val alarm = alarms.scheduledAlarms.first { it.triggerAtTime == due.time }
        // The alarm is fired by hand: the receiver gets the intent saved in the alarm's
        // PendingIntent, as it would at the trigger time.
        DueNotificationReceiver().onReceive(context, shadowOf(alarm.operation).savedIntent)
        val tray = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        // Both the notification's title and its text must name the task.
        assertTrue(tray.any { notice -> listOf(shadowOf(notice).contentTitle, shadowOf(notice).contentText).all { it.contains("Lock the car park") } })
    }

    @Test
    fun aTaskMadeLoggedOutIsKeptAcrossARestartAndSentForTheUserWhoLogsIn() {
        // Made and submitted with nobody logged in. newTaskManager then acts as a restart, and the
        // task must still be listed.
        val offline = tasks.myNewTask().copy(name = "Sweep the entrance")
        tasks.submitTask(offline)
        newTaskManager()
        assertTrue(tasks.getTasks().any { it.name == "Sweep the entrance" })

        logInFully("chen.wu@harbourguard.example", "Harbour-cln-1")
        // Once the user is logged in, updateTasks sends the kept task, and the backend must store
        // it with the logged-in user u-cln as assignee.
        tasks.updateTasks()
        idleUntil { backend.store.all("tasks").any { it.str("name") == "Sweep the entrance" } }
        assertEquals("u-cln", backend.store.all("tasks").first { it.str("name") == "Sweep the entrance" }.str("assigneeId"))
        assertTrue(PersistenceServices.getInstance().isLoggedIn)
    }

    @Test
    fun aScheduleSavesOnlyWithItsTimesAndInterval() {
        // The editor's callback stores each saved schedule here, so saved stays null unless save
        // is tapped.
        var saved: PatrolDefinition.Schedule? = null
        val screen = scheduleEditor { saved = it }
        // All day is on but no interval is set yet, so save must stay disabled.
        tap(screen, R.id.allDayCheckbox)
        assertFalse(screen.findViewById<View>(R.id.saveButton).isEnabled)

        tap(screen, R.id.intervalLayout)
        val picker = next(screen, PickItemActivity::class.java)
        // Picks the picker's second row, which the expected schedule matches with Interval value
        // 1.
        picker.findViewById<ListView>(R.id.listView).apply { performItemClick(adapter.getView(1, null, this), 1, 1) }
        settle()
        assertTrue(screen.findViewById<View>(R.id.saveButton).isEnabled)
        tap(screen, R.id.saveButton)
        // The expected schedule: the first Day value, the times 0 and 287, and the name of
        // Interval value 1, compared with equals.
        assertEquals(PatrolDefinition.Schedule(listOf(PatrolDefinition.Schedule.Day.values().first()), 0, 287,
            PatrolDefinition.Schedule.Interval.values()[1].name), saved)
    }

    /**
     * Hosts the fragment in a Fragtivity started from a plain Activity. The rows returned are read
     * at once, so callers that must wait for the fetch read rows again.
     */
    private fun feed(fragment: Fragment): Pair<Activity, List<TaskItem>> {
        val host = launch(Activity::class.java)
        Fragtivity.with(host, fragment)
        val screen = next(host, Fragtivity::class.java)
        return screen to rows(fragment)
    }

    /**
     * Items that are not TaskItem are dropped by the safe cast and mapNotNull.
     */
    private fun rows(fragment: Fragment) = fragment.requireView().findViewById<ListView>(R.id.listView).adapter
        .let { adapter -> (0 until adapter.count).mapNotNull { adapter.getItem(it) as? TaskItem } }

    /** The feed's new task: its editor, opened from the create button's first choice. */
    private fun newTask(fragment: Fragment, screen: Activity): TaskEditActivity {
        // The create button shows its choices. pick then chooses the new-task entry by its text,
        // which opens the editor.
        fragment.requireView().findViewById<View>(R.id.navButton).performClick()
        settle()
        pick(screen, screen.getString(R.string.task_start_task_choices_new_task))
        return next(screen, TaskEditActivity::class.java)
    }

    @Test
    fun theTaskFeedListsTheTasksAndAManagersNewTemplateOnceFetchedLeavesTheEditorOpening() {
        // The manager's services give the editor its task category.
        backend.store.need("users", "u-scm").set("details.services", listOf("SECURITY"))
        logInAndLoadTasks("sam.carter@harbourguard.example", "Harbour-scm-1")
        val fragment = TasksFragment()
        val screen = feed(fragment).first
        // The feed fills only after its fetch, so the test waits for one known task before
        // checking what is absent.
        idleUntil { rows(fragment).any { it.id == "t-clean-1" } }
        // No template, and not t-sec-1a, may be listed in the feed.
        assertTrue(rows(fragment).none { it.isTemplate == true || it.id == "t-sec-1a" })

        val editor = newTask(fragment, screen)
        nameTask(editor, "Count the fire extinguishers")
        // The checkbox makes the saved task a template. The backend must store it as one, assigned
        // to the manager u-scm.
        tap(editor, R.id.isTemplateCheckbox)
        saveTask(editor, "Security", "Inspection")
        idleUntil { backend.store.all("tasks").any { it.str("name") == "Count the fire extinguishers" && it.str("assigneeId") == "u-scm" && it.bool("isTemplate") == true } }

        // Back on the feed, which fetches the tasks, the template comes in as the stand-in keeps it, and a new task's editor opens.
        controllerOf(screen).pause().resume()
        // The template counts as fetched once TaskManager holds it by name and not archived.
        idleUntil { tasks.getTemplateTasks().any { it.name == "Count the fire extinguishers" && it.archived == false } }
        // The editor opened after that fetch must still show its create label.
        assertEquals(screen.getString(R.string.create_task_label), newTask(fragment, screen).findViewById<TextView>(R.id.navTextView).text.toString())
    }

    @Test
    fun aNewTaskCopiesTheSeedsTemplate() {
        logInAndLoadTasks("sam.carter@harbourguard.example", "Harbour-scm-1")
        val fragment = TasksFragment()
        val editor = newTask(fragment, feed(fragment).first)
        // The operator's editor has all its inputs: its flag for reduced ones is off.
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.assigneeLayout).visibility)
        // The copy button opens the template choices. Picking Nightly lock-up must put that name
        // on the editor.
        tap(editor, R.id.copyButton)
        pick(editor, "Nightly lock-up")
        assertTrue(shows(editor, "Nightly lock-up"))
    }

    @Test
    fun aCodeEvidenceTurnedToOptionsStartsWithNoOptions() {
        // A supervisor's task whose only evidence is a QR code with its own contents.
        backend.store.save("tasks", json("id" to "t-sup-2", "name" to "Lock the gate", "status" to "NEW", "assigneeId" to "u-sup",
            "taskCategory" to "SECURITY", "taskTypeID" to "tt-sec", "securityCompanyId" to "sc-1",
            "evidence" to listOf(json("id" to "ev-9", "type" to "QRCODE", "description" to "Scan the gate", "contents" to "QR-GATE"))))
        logInAndLoadTasks("omar.haddad@harbourguard.example", "Harbour-sup-1")
        val screen = taskScreen(tasks.getTaskWithId("t-sup-2")!!)
        tap(screen, R.id.editButton)
        val editor = next(screen, TaskEditActivity::class.java)
        tap(editor, R.id.evidenceLayout)
        val list = next(editor, EditListActivity::class.java)
        // The list's first row opens that evidence's editor.
        list.findViewById<ViewGroup>(R.id.linearLayout).getChildAt(0).performClick()
        val evidence = next(list, EditEvidenceActivity::class.java)
        tap(evidence, R.id.typeLayout)
        // Switching the type to multiple options must not carry the QR contents over as an option,
        // so the options list opens empty.
        pick(evidence, evidence.getString(R.string.multiple_option_label))
        tap(evidence, R.id.contentLayout)
        assertEquals(0, next(evidence, EditListActivity::class.java).findViewById<ViewGroup>(R.id.linearLayout).childCount)
    }

    @Test
    fun theTasksOverviewListsMyTasksAndFiltersThemByStatus() {
        logInAndLoadTasks("maya.patel@harbourguard.example", "Harbour-mnt-1")
        val fragment = TasksOverviewFragment()
        val screen = feed(fragment).first
        idleUntil { rows(fragment).any { it.id == "t-maint-1" } }
        // The overview lists only tasks assigned to the logged-in maintenance user, u-mnt.
        assertTrue(rows(fragment).all { it.assigneeId == "u-mnt" })

        fragment.requireView().findViewById<View>(R.id.filterButtonLayout).performClick()
        settle()
        val filter = next(screen, TaskFilterActivity::class.java)
        // The status label is found by the text its stringResource gives, as the filter screen
        // shows it.
        val resolved = screen.getString(TaskItem.Status.RESOLVED_COMPLETE.stringResource())
        // Clicks the status row whose shown texts include that label; first throws if no row does.
        filter.findViewById<ViewGroup>(R.id.statusLayout).children.first { shownTexts(it).contains(resolved) }.performClick()
        tap(filter, R.id.updateButton)
        // Filtered to complete resolved tasks, none of this user's tasks is left in the list.
        idleUntil { rows(fragment).isEmpty() }
    }

    @Test
    fun aTaskThatStartsByScanStartsOnlyWithItsOwnCode() {
        // scanStartOnly is set, so starting needs this task's own scan code.
        backend.store.save("tasks", json("id" to "t-gate-1", "name" to "Open the service gate", "status" to "NEW", "assigneeId" to "u-guard",
            "scanCode" to "QR-GATE", "scanStartOnly" to true, "securityCompanyId" to "sc-1"))
        logInAndLoadTasks("maya.patel@harbourguard.example", "Harbour-mnt-1")
        val screen = taskScreen(tasks.getTaskWithId("t-gate-1")!!)
        tap(screen, R.id.startButton)
        scan(screen, "QR-EXIT-N")
        // A wrong code shows the invalid-code error, and the local task stays NEW.
        assertTrue(shows(screen, screen.getString(R.string.error_invalid_qr_code)))
        assertEquals(TaskItem.Status.NEW, tasks.getTaskWithId("t-gate-1")!!.status)

        tap(screen, R.id.startButton)
        // Only its own code starts it, and the backend must come to store IN_PROGRESS.
        scan(screen, "QR-GATE")
        idleUntil { stored("t-gate-1").str("status") == "IN_PROGRESS" }
    }

    private fun type(screen: TaskActivity, row: Int, text: String) {
        // Evidence rows sit at even child indices of the container, so row 1 is child 2.
        screen.findViewById<ViewGroup>(R.id.evidenceContainer).getChildAt(row * 2).performClick()
        settle()
        // A text evidence row opens EditItemActivity. The text goes into its long text field and
        // is saved.
        val editor = next(screen, EditItemActivity::class.java)
        editor.findViewById<EditText>(R.id.longTextEditText).setText(text)
        tap(editor, R.id.saveButton)
    }

    @Test
    fun textNumberAndOptionEvidenceIsKeptAndSent() {
        // Both options start unselected. The sent contents are this JSON with the chosen option
        // marked selected.
        val options = """{"options":[{"title":"Clear","selected":false},{"title":"Blocked","selected":false}]}"""
        backend.store.save("tasks", json("id" to "t-ev-1", "name" to "Check the loading bay", "status" to "NEW", "assigneeId" to "u-scm",
            "securityCompanyId" to "sc-1", "evidence" to listOf(
                json("id" to "ev-d", "type" to "DESCRIPTION", "description" to "What did you see?"),
                json("id" to "ev-n", "type" to "NUMERIC", "description" to "Vehicles waiting"),
                json("id" to "ev-o", "type" to "OPTION_SINGLE", "description" to "Bay state", "contents" to options))))
        logInAndLoadTasks("sam.carter@harbourguard.example", "Harbour-scm-1")
        val screen = taskScreen(tasks.getTaskWithId("t-ev-1")!!)
        tap(screen, R.id.startButton)

        type(screen, 0, "A van at gate 2")
        type(screen, 1, "3")
        // Child 4 is evidence row 2, the single choice. Its second radio button, Blocked, is
        // checked directly.
        val choices = screen.findViewById<ViewGroup>(R.id.evidenceContainer).getChildAt(4).findViewById<ViewGroup>(R.id.optionContainer)
        (choices.getChildAt(1) as android.widget.RadioButton).isChecked = true
        settle()

        // Waits until all three evidence contents reach the backend: the two typed texts and the
        // options JSON with Blocked selected.
        idleUntil {
            val sent = stored("t-ev-1").at("evidence")?.asJsonArray
            sent?.get(0).str("contents") == "A van at gate 2" && sent?.get(1).str("contents") == "3" &&
                sent?.get(2).str("contents")?.contains("""{"title":"Blocked","selected":true}""") == true
        }
        // With all three filled, the local task counts all its evidence as done.
        assertTrue(tasks.getTaskWithId("t-ev-1")!!.isEvidenceAllDone())
    }

    /**
     * The contents the backend holds for the evidence at this index, or null while none is stored.
     */
    private fun sent(id: String, row: Int) = stored(id).at("evidence")?.asJsonArray?.get(row).str("contents")

    @Test
    fun aPhotoTakenWithTheCameraIsCroppedSquareAndUploadedAsTheTaskEvidence() {
        logInAndLoadTasks("chen.wu@harbourguard.example", "Harbour-cln-1")
        val app = RuntimeEnvironment.getApplication()
        // The picker has the camera permission and the device reports a camera, so the picker
        // offers the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val screen = taskScreen(tasks.getTaskWithId("t-clean-1")!!)
        tap(screen, R.id.startButton)
        // Child 2 is evidence row 1, the task's photo.
        screen.findViewById<ViewGroup>(R.id.evidenceContainer).getChildAt(2).performClick()
        settle()
        val picker = next(screen, PickImageActivity::class.java)

        // The device's camera writes its photo to the file the picker handed it through the FileProvider.
        val camera = requested(picker, MediaStore.ACTION_IMAGE_CAPTURE)
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(output)!!.use {
            // An 800 by 600 JPEG at quality 90. It is not square, so the crop must change its
            // shape.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The camera answers OK with no data, because the photo is already in the output file.
        shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null)
        crop(picker)
        // The picker must finish once the crop is done.
        assertTrue(picker.isFinishing)

        idleUntil { sent("t-clean-1", 1) != null }
        // The evidence contents are a URL, read back as an image so its size can be measured.
        val image = javax.imageio.ImageIO.read(URL(sent("t-clean-1", 1)))
        // The crop is square, and scaled to the picker's side of 500.
        assertEquals(listOf(500, 500), listOf(image.width, image.height))
    }

    @Test
    fun aPhotoRefusedTheCameraOrCancelledOnItLeavesTheEvidenceMissing() {
        logInAndLoadTasks("chen.wu@harbourguard.example", "Harbour-cln-1")
        val app = RuntimeEnvironment.getApplication()
        // The device reports a camera but the app lacks the camera permission, so the picker must
        // ask for it.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val screen = taskScreen(tasks.getTaskWithId("t-clean-1")!!)
        tap(screen, R.id.startButton)
        val photoRow = { screen.findViewById<ViewGroup>(R.id.evidenceContainer).getChildAt(2).performClick(); settle() }

        // The user refuses the camera permission that the picker asks for.
        photoRow()
        val refused = next(screen, PickImageActivity::class.java)
        idleUntil { shadowOf(refused).lastRequestedPermission != null }
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(refused).lastRequestedPermission.requestedPermissions.toList())
        // The denial is delivered by calling the picker's permission result method directly.
        refused.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        // A refused camera ends the picker.
        assertTrue(refused.isFinishing)

        // With the permission, the user leaves the camera without a photo.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        photoRow()
        val cancelled = next(screen, PickImageActivity::class.java)
        val camera = requested(cancelled, MediaStore.ACTION_IMAGE_CAPTURE)
        // Cancelling in the camera also ends the picker, and the photo evidence stays missing.
        shadowOf(cancelled).receiveResult(camera.intent, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.isFinishing)

        assertFalse(tasks.getTaskWithId("t-clean-1")!!.evidenceList[1].completed == true)
        // After either path, MediaManager must still report itself synced.
        assertTrue(MediaManager.getInstance().isSynced())
    }

    @Test
    fun anAudioClipRecordedOnTheTaskIsUploadedAsItsEvidence() {
        backend.store.save("tasks", json("id" to "t-ev-2", "name" to "Listen at the pump room", "status" to "NEW", "assigneeId" to "u-scm",
            "securityCompanyId" to "sc-1", "evidence" to listOf(json("id" to "ev-a", "type" to "AUDIO", "description" to "The pump's noise"))))
        logInAndLoadTasks("sam.carter@harbourguard.example", "Harbour-scm-1")
        // Recording needs this permission, granted before the recorder opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val screen = taskScreen(tasks.getTaskWithId("t-ev-2")!!)
        tap(screen, R.id.startButton)
        screen.findViewById<ViewGroup>(R.id.evidenceContainer).getChildAt(0).performClick()
        settle()
        val recorder = next(screen, PickAudioActivity::class.java)
        // The send button stays disabled until a recording exists.
        assertFalse(recorder.findViewById<View>(R.id.button).isEnabled)
        // The first tap starts recording. The second, after the file is written, stops it and
        // enables the send button.
        tap(recorder, R.id.recordButton)
        // The microphone fills the file the recorder writes to.
        val clip = byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112, 77, 52, 65, 32)
        java.io.File(recorder.cacheDir, "audio_recording.m4a").writeBytes(clip)
        tap(recorder, R.id.recordButton)
        assertTrue(recorder.findViewById<View>(R.id.button).isEnabled)
        tap(recorder, R.id.button)
        assertTrue(recorder.isFinishing)

        idleUntil { sent("t-ev-2", 0) != null && MediaManager.getInstance().isSynced() }
        // The uploaded clip, fetched from the sent URL, must equal the written bytes exactly.
        assertArrayEquals(clip, URL(sent("t-ev-2", 0)).readBytes())
    }

    @Test
    fun aScannedReferenceClonesTheTaskUnderThatIdAndAssignsItToMe() {
        // The code holds a reference id and a task id, separated by a bar.
        val main = scanOnHome("REF-77|t-tpl-1")

        val screen = next(main, TaskActivity::class.java)
        // The screen shows the template's name, while the backend stores a clone under REF-77.
        assertEquals("Nightly lock-up", screen.findViewById<TextView>(R.id.nameTextView).text.toString())
        // The clone must come to be assigned to the scanning user u-cln, name t-tpl-1 as its
        // template and be IN_PROGRESS, while t-tpl-1 itself stays a template.
        idleUntil { stored("REF-77").str("assigneeId") == "u-cln" }
        assertEquals("t-tpl-1", stored("REF-77").str("templateId"))
        assertEquals("IN_PROGRESS", stored("REF-77").str("status"))
        assertEquals(true, stored("t-tpl-1").bool("isTemplate"))
    }

    @Test
    fun aTemplatePickedAsASubtaskIsJoinedToTheTask() {
        logInAndLoadTasks("maya.patel@harbourguard.example", "Harbour-mnt-1")
        val screen = taskScreen(tasks.getTaskWithId("t-maint-1")!!)
        tap(screen, R.id.addSubtaskButton)
        val picker = next(screen, PickItemActivity::class.java)
        val list = picker.findViewById<ListView>(R.id.listView)
        // The row holding t-tpl-1; first throws if the picker does not list it.
        val row = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? TaskItem)?.id == "t-tpl-1" }
        list.performItemClick(list.adapter.getView(row, null, list), row, 0)
        settle()
        // The task screen comes back to the front.
        controllerOf(screen).pause().resume()
        // The template itself, not a copy, is joined as a subtask of t-maint-1.
        idleUntil { backend.store.all("joins").any { it.str("taskId") == "t-maint-1" && it.str("subtaskId") == "t-tpl-1" } }
        assertTrue(shows(screen, "Nightly lock-up"))
    }

    @Test
    fun aSupervisorEditsTheNameAndImageOfATaskOfTheirsAndTheChangeIsSent() {
        backend.store.save("tasks", json("id" to "t-sup-1", "name" to "Walk the perimetre", "status" to "NEW", "assigneeId" to "u-sup",
            "taskCategory" to "SECURITY", "taskTypeID" to "tt-sec", "securityCompanyId" to "sc-1"))
        logInAndLoadTasks("omar.haddad@harbourguard.example", "Harbour-sup-1")
        val screen = taskScreen(tasks.getTaskWithId("t-sup-1")!!)
        tap(screen, R.id.editButton)
        val editor = next(screen, TaskEditActivity::class.java)
        assertEquals("Walk the perimetre", editor.findViewById<TextView>(R.id.nameTextView).text.toString())
        nameTask(editor, "Walk the perimeter")

        // Its image comes from the gallery, chosen on the picker's source dialog.
        tap(editor, R.id.imageLayout)
        val picker = next(editor, PickImageActivity::class.java)
        // Waits until the picker has started its source dialog.
        idleUntil { shadowOf(picker).peekNextStartedActivity()?.component?.className == DialogActivity::class.java.name }
        // The dialog covers the picker, which comes back to the front with the gallery's answer.
        controllerOf(picker).pause()
        // The dialog's negative button chooses the gallery, which the picker asks for with
        // ACTION_GET_CONTENT.
        tap(next(picker, DialogActivity::class.java), R.id.negativeButton)
        val gallery = requested(picker, Intent.ACTION_GET_CONTENT)
        // The gallery answers with a photo its own content provider serves.
        val photo = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val chosen = Uri.parse("content://media/external/images/media/7")
        // The picker's content resolver serves these bytes whenever the chosen uri is opened.
        shadowOf(picker.contentResolver).registerInputStreamSupplier(chosen) { photo.toByteArray().inputStream() }
        shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(chosen))
        // Resumed only after the result has been delivered.
        controllerOf(picker).resume()
        crop(picker)
        // The new image enables saving.
        assertTrue(editor.findViewById<View>(R.id.saveButton).isEnabled)
        tap(editor, R.id.saveButton)
        // The task screen comes back to the front.
        controllerOf(screen).pause().resume()

        idleUntil { stored("t-sup-1").str("name") == "Walk the perimeter" }
        // The edit keeps the assignee u-sup.
        assertEquals("u-sup", stored("t-sup-1").str("assigneeId"))
        idleUntil { MediaManager.getInstance().isSynced() }
        // The uploaded task image is cropped square to 500 by 500 from the 300 by 200 photo.
        assertEquals(listOf(500, 500), javax.imageio.ImageIO.read(URL(stored("t-sup-1").str("descriptionImageUrl"))).let { listOf(it.width, it.height) })
        // The edit updates the task in place, so exactly one task carries the new name.
        assertEquals(1, backend.store.all("tasks").count { it.str("name") == "Walk the perimeter" })
        // The open task screen also comes to show the new name.
        idleUntil { screen.findViewById<TextView>(R.id.nameTextView).text.toString() == "Walk the perimeter" }
    }

    @Test
    fun aTaskWithSequentialSubtasksOnAnIndoorMapShowsThemAndStartsTheFirst() {
        // The indoor map draws its labels at the size of the screen's display, which Robolectric gives only when asked.
        withActivityContexts {
            // The guard's task t-sec-1 has subtasks to be done in order, so starting it must show
            // the first one, North exit door closes.
            logInAndLoadTasks("gabe.lindqvist@harbourguard.example", "Harbour-guard-1")
            val screen = taskScreen(tasks.getTaskWithId("t-sec-1")!!)
            assertEquals("Check the fire exits", screen.findViewById<TextView>(R.id.nameTextView).text.toString())
            tap(screen, R.id.startButton)
            idleUntil { stored("t-sec-1").str("status") == "IN_PROGRESS" }
            assertTrue(shows(screen, "North exit door closes"))
        }
    }
}
