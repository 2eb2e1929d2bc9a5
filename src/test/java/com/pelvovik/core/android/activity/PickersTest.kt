package com.pelvovik.core.android.activity

import com.pelvovik.srm.operator.android.next
import com.pelvovik.srm.operator.android.StandInTest
import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.pelvovik.core.android.R
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.srm.operator.android.closeLaunched
import com.pelvovik.srm.operator.android.grantLocation
import com.pelvovik.srm.operator.android.idleUntil
import com.pelvovik.srm.operator.android.launch
import com.pelvovik.srm.operator.android.logInFully
import com.pelvovik.srm.operator.android.newTaskManager
import com.pelvovik.srm.operator.android.settle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.at
import server.json
import server.str
import java.net.URL

/** The shared capture screens (signature, audio, photo, scan) and pickers, each started by the screen that uses it and read back there. */
@RunWith(RobolectricTestRunner::class)
class PickersTest : StandInTest() {
    @Before
    fun newStart() = newTaskManager()

    @After
    fun close() {
        closeLaunched()
        newTaskManager()
    }

    private val tasks get() = TaskManager.getInstance()

    /** A started task of the site manager with one evidence row of this type; its screen. */
    private fun taskWithEvidence(id: String, type: String): TaskActivity {
        backend.store.save("tasks", json("id" to id, "name" to "Evidence $type", "status" to "NEW", "assigneeId" to "u-scm",
            "securityCompanyId" to "sc-1", "evidence" to listOf(json("id" to "ev-$id", "type" to type, "description" to type))))
        grantLocation()
        logInFully("sam.carter@harbourguard.example", "Harbour-scm-1")
        tasks.refreshTasks()
        idleUntil(30) { tasks.getTaskWithId(id) != null }
        val host = launch(Activity::class.java)
        TaskActivity.startForTask(host, tasks.getTaskWithId(id)!!)
        val screen = next(host, TaskActivity::class.java)
        screen.findViewById<View>(R.id.startButton).performClick()
        settle()
        screen.findViewById<ViewGroup>(R.id.evidenceContainer).getChildAt(0).performClick()
        settle()
        return screen
    }

    private fun sentContents(id: String) = backend.store.get("tasks", id).at("evidence")?.asJsonArray?.get(0).str("contents")

    private fun stroke(view: View) {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 90f).forEach { (action, at) ->
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at, at, 0))
        }
    }

    @Test
    fun aSignatureDrawnOnThePadIsUploadedAsTheTaskEvidence() {
        val screen = taskWithEvidence("t-sig", "SIGNATURE")
        val screenOfPad = next(screen, SignatureActivity::class.java)
        assertTrue(!screenOfPad.findViewById<View>(R.id.confirmButton).isEnabled)
        stroke(screenOfPad.findViewById(R.id.signature_pad))
        screenOfPad.findViewById<View>(R.id.confirmButton).performClick()
        assertTrue(screenOfPad.isFinishing)
        idleUntil(30) { sentContents("t-sig") != null }
        // The image the stand-in serves is the pad's drawing, as wide as the pad.
        val image = javax.imageio.ImageIO.read(URL(sentContents("t-sig")))
        val pad = screenOfPad.findViewById<View>(R.id.signature_pad)
        assertEquals(pad.width, image.width)
    }

    @Test
    fun aReporterAddedOnTheListEditorWithARatedCredibilityReachesTheReport() {
        grantLocation()
        com.pelvovik.srm.operator.android.logIn()
        val report = launch(IncidentReportActivity::class.java)
        report.findViewById<View>(R.id.reportersLayout).performClick()
        val list = next(report, EditListActivity::class.java)
        list.findViewById<View>(R.id.addItemTextView).performClick()
        val editor = next(list, EditItemActivity::class.java)
        editor.findViewById<android.widget.EditText>(R.id.firstNameEditText).setText("Ada")
        editor.findViewById<android.widget.EditText>(R.id.lastNameEditText).setText("Okafor")
        editor.findViewById<android.widget.EditText>(R.id.positionEditText).setText("Driver")
        editor.findViewById<android.widget.EditText>(R.id.companyNameEditText).setText("Northline Freight")
        // Every field and a credibility of 1 to 5 are needed before the reporter can be saved.
        assertTrue(!editor.findViewById<View>(R.id.saveButton).isEnabled)
        editor.findViewById<View>(R.id.credibilityLayout).performClick()
        val rating = next(editor, SetRatingActivity::class.java)
        rating.findViewById<ViewGroup>(R.id.ratingBar).getChildAt(3).performClick()
        assertTrue(rating.isFinishing)
        assertEquals(4, editor.findViewById<com.pelvovik.core.android.view.SRRatingBar>(R.id.credibilityBar).rating)
        assertTrue(editor.findViewById<View>(R.id.saveButton).isEnabled)
        editor.findViewById<View>(R.id.saveButton).performClick()
        assertTrue(editor.isFinishing)
        assertEquals(1, list.findViewById<ViewGroup>(R.id.linearLayout).childCount)
        list.onBackPressed()
        val reporter = report.event.details?.sources?.reporters?.single()
        assertEquals(listOf("Ada", "Okafor", 4), listOf(reporter?.firstName, reporter?.lastName, reporter?.credibility))
    }

    @Test
    fun aCodeTypedOnTheScannersHiddenEntryCompletesTheTasksCodeEvidence() {
        val screen = taskWithEvidence("t-qr", "QRCODE")
        val request = shadowOf(screen).nextStartedActivityForResult
        val scanner = launch(BarcodeScannerActivity::class.java, request.intent)
        val entry = scanner.findViewById<android.widget.EditText>(R.id.hiddenQrCodeEditText)
        assertTrue(entry.visibility != View.VISIBLE)
        scanner.findViewById<View>(R.id.titleTextView).performLongClick()
        assertEquals(View.VISIBLE, entry.visibility)
        entry.setText("QR-DOCK-7")
        scanner.findViewById<View>(R.id.hiddenQrCodeSubmitButton).performClick()
        assertTrue(scanner.isFinishing)
        shadowOf(screen).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        settle()
        idleUntil(30) { sentContents("t-qr") == "QR-DOCK-7" }
    }
}
