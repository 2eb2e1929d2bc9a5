/*
 * Drives the shared capture screens and pickers under Robolectric, each from the screen that opens
 * it, and checks what comes back: the uploaded evidence on the backend, the chosen values on the
 * calling screen, or a callback's argument. Tests that need a task go through taskWithEvidence,
 * which stores the task on the backend, logs in, and opens the task's screen with its evidence row
 * clicked. sentContents then polls what the app uploaded for that row. newTaskManager runs before
 * and after every test, and the one test that sets EventManager's active event clears it in a
 * finally block.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.srm.operator.android.next
import com.pelvovik.srm.operator.android.StandInTest
import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.entity.PatrolDefinition
import com.pelvovik.core.android.service.EventManager
import com.pelvovik.core.android.R
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.srm.operator.android.closeLaunched
import com.pelvovik.srm.operator.android.grantLocation
import com.pelvovik.srm.operator.android.idleUntil
import com.pelvovik.srm.operator.android.launch
import com.pelvovik.srm.operator.android.logInAndLoadTasks
import com.pelvovik.srm.operator.android.logInFully
import com.pelvovik.srm.operator.android.newTaskManager
import com.pelvovik.srm.operator.android.scheduleEditor
import com.pelvovik.srm.operator.android.settle
import com.pelvovik.srm.operator.android.shownTexts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.at
import server.json
import server.str
import java.net.URL

/** The shared capture screens (signature, audio, photo, scan) and pickers, each started by the screen that uses it and read back there. */
@RunWith(RobolectricTestRunner::class)
class PickersTest : StandInTest() {
    /**
     * Runs before each test, so every test begins with the task state that newTaskManager sets up.
     */
    @Before
    fun newStart() = newTaskManager()

    @After
    fun close() {
        // Closes what launch and next opened, then runs newTaskManager once more, so the next test
        // starts from the same task state.
        closeLaunched()
        newTaskManager()
    }

    /**
     * A getter, so each use calls TaskManager.getInstance() again rather than keeping an instance
     * from before newTaskManager ran.
     */
    private val tasks get() = TaskManager.getInstance()

    /** A started task of the site manager with one evidence row of this type; its screen. */
    private fun taskWithEvidence(id: String, type: String): TaskActivity {
        // The task is assigned to u-scm, the account logged in below. With id "t-sig" and type
        // "SIGNATURE", its single evidence row gets the id "ev-t-sig" and the description
        // "SIGNATURE".
        backend.store.save("tasks", json("id" to id, "name" to "Evidence $type", "status" to "NEW", "assigneeId" to "u-scm",
            "securityCompanyId" to "sc-1", "evidence" to listOf(json("id" to "ev-$id", "type" to type, "description" to type))))
        // The task is saved before the login, so the tasks loaded at login can include it. The !!
        // on getTaskWithId below fails the test if it is missing.
        logInAndLoadTasks("sam.carter@harbourguard.example", "Harbour-scm-1")
        // A bare Activity is only the context that startForTask starts TaskActivity from; next
        // then takes that started screen.
        val host = launch(Activity::class.java)
        TaskActivity.startForTask(host, tasks.getTaskWithId(id)!!)
        val screen = next(host, TaskActivity::class.java)
        // The task is started before its evidence row is clicked. Each click is followed by
        // settle, so the work it posts runs before the next step.
        screen.findViewById<View>(R.id.startButton).performClick()
        settle()
        // Child 0 is the only evidence row, since the task holds one evidence entry. Clicking it
        // starts the capture screen that each test then takes.
        screen.findViewById<ViewGroup>(R.id.evidenceContainer).getChildAt(0).performClick()
        settle()
        return screen
    }

    /**
     * Reads the contents of the stored task's first evidence entry. Each ?. turns a missing array
     * or entry into null, so callers poll until it is non-null.
     */
    private fun sentContents(id: String) = backend.store.get("tasks", id).at("evidence")?.asJsonArray?.get(0).str("contents")

    private fun stroke(view: View) {
        // All three events share one timestamp. The points run diagonally from (10,10) through
        // (60,60) to (90,90), with the same value for x and y.
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 90f).forEach { (action, at) ->
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at, at, 0))
        }
    }

    @Test
    fun aSignatureDrawnOnThePadIsUploadedAsTheTaskEvidence() {
        val screen = taskWithEvidence("t-sig", "SIGNATURE")
        val screenOfPad = next(screen, SignatureActivity::class.java)
        // Confirm is off while the pad is empty; it is clicked only after the stroke below.
        assertTrue(!screenOfPad.findViewById<View>(R.id.confirmButton).isEnabled)
        stroke(screenOfPad.findViewById(R.id.signature_pad))
        screenOfPad.findViewById<View>(R.id.confirmButton).performClick()
        assertTrue(screenOfPad.isFinishing)
        // The upload is asynchronous, so the test polls the backend, with a limit of 30 passed to
        // idleUntil, before reading the URL.
        idleUntil(30) { sentContents("t-sig") != null }
        // The image the stand-in serves is the pad's drawing, as wide as the pad.
        val image = javax.imageio.ImageIO.read(URL(sentContents("t-sig")))
        val pad = screenOfPad.findViewById<View>(R.id.signature_pad)
        // Only the widths are compared; the image's height is not checked.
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
        // Child 3 is the fourth star, so the rating read back below is 4; the rating screen
        // finishes on that one click.
        rating.findViewById<ViewGroup>(R.id.ratingBar).getChildAt(3).performClick()
        assertTrue(rating.isFinishing)
        assertEquals(4, editor.findViewById<com.pelvovik.core.android.view.SRRatingBar>(R.id.credibilityBar).rating)
        assertTrue(editor.findViewById<View>(R.id.saveButton).isEnabled)
        editor.findViewById<View>(R.id.saveButton).performClick()
        assertTrue(editor.isFinishing)
        // The single row in the list's layout is the reporter just saved.
        assertEquals(1, list.findViewById<ViewGroup>(R.id.linearLayout).childCount)
        // Backing out of the list is what the report is read after. single() then fails unless
        // there is exactly one reporter.
        list.onBackPressed()
        val reporter = report.event.details?.sources?.reporters?.single()
        assertEquals(listOf("Ada", "Okafor", 4), listOf(reporter?.firstName, reporter?.lastName, reporter?.credibility))
    }

    @Test
    fun aCodeTypedOnTheScannersHiddenEntryCompletesTheTasksCodeEvidence() {
        val screen = taskWithEvidence("t-qr", "QRCODE")
        // The task screen starts the scanner for a result. The scanner is launched as its own
        // activity from that intent, so its result is passed back by hand below.
        val request = shadowOf(screen).nextStartedActivityForResult
        val scanner = launch(BarcodeScannerActivity::class.java, request.intent)
        val entry = scanner.findViewById<android.widget.EditText>(R.id.hiddenQrCodeEditText)
        // The typed entry stays hidden until the title gets a long click.
        assertTrue(entry.visibility != View.VISIBLE)
        scanner.findViewById<View>(R.id.titleTextView).performLongClick()
        assertEquals(View.VISIBLE, entry.visibility)
        entry.setText("QR-DOCK-7")
        scanner.findViewById<View>(R.id.hiddenQrCodeSubmitButton).performClick()
        assertTrue(scanner.isFinishing)
        // Feeds the scanner's result code and intent to the task screen as the answer to the
        // request taken above; this is how the typed code reaches the evidence.
        shadowOf(screen).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        settle()
        // The stored evidence contents must equal the typed text exactly.
        idleUntil(30) { sentContents("t-qr") == "QR-DOCK-7" }
    }

    @Test
    fun theQrCodeOnMyProfileReadsAsMe() {
        grantLocation()
        logInFully("sam.carter@harbourguard.example", "Harbour-scm-1")
        val profile = launch(ProfileActivity::class.java)
        profile.findViewById<View>(R.id.qrCodeImageView).performClick()
        val shown = next(profile, BarcodeDisplayActivity::class.java)
        val bitmap = (shown.findViewById<ImageView>(R.id.barCodeImage).drawable as BitmapDrawable).bitmap
        // getPixels fills the array row by row, with a stride of one bitmap width, which is the
        // layout RGBLuminanceSource reads.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // zxing binarizes the pixels and decodes the QR symbol. decode throws if no symbol is
        // found, which fails the test.
        val code = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        // The decoded text doubles as the failure message. It must start with the user's id field
        // and hold the first and last names between bars.
        assertTrue(code, code.startsWith("U|u-scm|") && code.contains("|Sam|Carter|"))
    }

    @Test
    fun aScheduleTakesItsTimesFromTheDurationPickerAndRefusesAnEndBeforeItsStart() {
        var saved: PatrolDefinition.Schedule? = null
        val screen = scheduleEditor { saved = it }
        // Clicks a time row, sets the picker dialog that the row shows and confirms it, then
        // settles, so the screen updates before the next step.
        fun choose(row: Int, hours: Int, minutes: Int) {
            screen.findViewById<View>(row).performClick()
            (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(hours, minutes) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            settle()
        }
        choose(R.id.startTimeLayout, 8, 0)
        // 07:00 is 84 steps, before the start's 96, so the screen shows its finish-before-start
        // error.
        choose(R.id.endTimeLayout, 7, 0)
        assertTrue(shownTexts(screen.window.decorView).contains(screen.getString(R.string.error_chosen_finish_time_is_before_start_time)))
        // A valid end is then chosen; the saved schedule must hold this one, not the refused
        // 07:00.
        choose(R.id.endTimeLayout, 17, 30)
        screen.findViewById<View>(R.id.intervalLayout).performClick()
        settle()
        val picker = next(screen, PickItemActivity::class.java)
        // performItemClick at position 1 chooses the second interval. A view built by the adapter
        // is passed because the list is clicked without layout.
        picker.findViewById<android.widget.ListView>(R.id.listView).apply { performItemClick(adapter.getView(1, null, this), 1, 1) }
        settle()
        screen.findViewById<View>(R.id.saveButton).performClick()
        // The schedule counts in five-minute steps: 08:00 is 96, 17:30 is 210.
        assertEquals(listOf(96, 210), listOf(saved?.startTime, saved?.endTime))
    }

    @Test
    fun aPinDroppedOnAFloorPlanIsHandedBackAsItsPlaceOnThePlan() {
        // A blank 400 by 200 PNG serves as the plan; its size gives the numbers checked at the
        // end.
        val plan = java.io.ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(400, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        // The key matches the path after "/media/media/" in the URL below, so the screen fetches
        // these bytes from the backend.
        backend.store.media["u-scm/plan-1/image"] = server.Media("u-scm", plan, false)
        var picked: List<com.pelvovik.core.android.model.entity.TaskItem>? = null
        val host = launch(Activity::class.java)
        PickMarkerPinActivity.Builder().apply {
            title = "Ground floor"
            url = System.getProperty("pelvovik.api.baseUrl") + "/media/media/u-scm/plan-1/image"
            onSuccess = { picked = it }
        }.startFrom(host)
        val screen = next(host, PickMarkerPinActivity::class.java)
        val map = screen.findViewById<com.pelvovik.core.android.view.MapImageView>(R.id.mapPinView)
        // The plan turns ready when it is drawn with its image; a device draws every frame, Robolectric never does, so the test draws it.
        idleUntil { map.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888))); map.isReady }

        // A tap a quarter across the plan and a quarter from its top drops the pin there.
        val at = map.sourceToViewCoord(100f, 50f)!!
        // Down and up at one point and one time make a tap. Source point (100, 50) on the 400 by
        // 200 plan is U = 100 / 400 = 0.25. Counted from the top it is 50 / 200 = 0.25, so from
        // the bottom V = 1 − 0.25 = 0.75, which gives (25, 75) after multiplying by 100 and
        // rounding.
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { map.dispatchTouchEvent(MotionEvent.obtain(t, t, it, at.x, at.y, 0)) }
        settle()
        // The back button is on after the drop. Clicking it finishes the screen, and onSuccess
        // receives the pin.
        assertTrue(screen.findViewById<View>(R.id.backButton).isEnabled)
        screen.findViewById<View>(R.id.backButton).performClick()
        assertTrue(screen.isFinishing)
        // The plan's V counts up from its bottom.
        assertEquals(listOf(25L to 75L), picked?.map { Math.round(it.surfaceU!! * 100) to Math.round(it.surfaceV!! * 100) })
    }

    @Test
    fun aPhotoOfTheSimpleReportOpensFullScreen() {
        grantLocation()
        logInFully("gabe.lindqvist@harbourguard.example", "Harbour-guard-1")
        // A 40 by 30 PNG, encoded as base64 without line breaks, is the photo's content.
        val png = java.io.ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        val photo = Event.Details.MediaItem(Event.Details.MediaItem.Type.IMAGE, "Fence", base64 = android.util.Base64.encodeToString(png, android.util.Base64.NO_WRAP))
        // The report screen reads its event from EventManager. The finally block clears it even
        // when an assertion fails, so later tests start with no active event.
        EventManager.getInstance().activeEvent = Event(general = Event.General(), details = Event.Details(media = listOf(photo)), _forCreation = true)
        try {
            val report = launch(IncidentReportLiteActivity::class.java)
            val grid = report.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView)
            // Waits for the grid to bind its first item before clicking that item's image.
            idleUntil { grid.childCount > 0 }
            grid.getChildAt(0).findViewById<View>(R.id.imageView).performClick()
            val full = next(report, BiggerPhotoActivity::class.java)
            // The full-size view's image arrives after launch, so the test waits for a drawable
            // before closing.
            idleUntil { full.findViewById<ImageView>(R.id.imageView).drawable != null }
            full.findViewById<View>(R.id.closeView).performClick()
            assertTrue(full.isFinishing)
        } finally {
            EventManager.getInstance().activeEvent = null
        }
    }
}
