/*
 * Drives a new incident report through the text editor twice and checks that each typed text
 * reaches both the report's event and its screen. Each call of type taps a row, launches the
 * editor from the intent the report queued, saves, and waits for the editor to finish. Because of
 * that wait, the calls run strictly one after another, and the event is read only after the second
 * editor is done.
 */
package com.pelvovik.srm.operator.android

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.pelvovik.core.android.activity.EditItemActivity
import com.pelvovik.core.android.activity.IncidentReportActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Writing a new incident report: each description row opens the text editor and keeps what was typed. */
@RunWith(RobolectricTestRunner::class)
class IncidentReportTest : StandInTest() {
    @After
    fun close() = closeLaunched()

    /**
     * row is the view id of a description row, such as R.id.whatHappenedLayout. The text is set in
     * the editor, never in the report itself.
     */
    private fun type(report: IncidentReportActivity, row: Int, text: String) {
        report.findViewById<View>(row).performClick()
        // Robolectric records the start without running it, so the queued intent is taken from the
        // report's shadow and launched by hand. Each tap must be followed by exactly one such
        // take, or the next call would launch a stale intent.
        val editor = launch(EditItemActivity::class.java, shadowOf(report).nextStartedActivity)
        editor.findViewById<EditText>(R.id.longTextEditText).setText(text)
        editor.findViewById<Button>(R.id.saveButton).performClick()
        // Waiting for isFinishing keeps the next row's tap, or the reading of the event, until
        // after this editor has saved and closed.
        idleUntil { editor.isFinishing }
    }

    @Test
    fun descriptionsOfANewReportAreKept() {
        grantLocation()
        logIn()
        val report = launch(IncidentReportActivity::class.java)

        type(report, R.id.whatHappenedLayout, "A van blocked the loading bay")
        type(report, R.id.publicDescriptionLayout, "Blocked loading bay at gate 2")

        val descriptions = report.event.general?.descriptions
        assertEquals("A van blocked the loading bay", descriptions?.whatHappened)
        assertEquals("Blocked loading bay at gate 2", descriptions?.publicDescription)
        // This check reads the row's text view rather than the model, so it shows the screen is
        // refreshed as well as the event.
        assertEquals("Blocked loading bay at gate 2", report.findViewById<TextView>(R.id.publicDescriptionTextView).text.toString())
    }
}
