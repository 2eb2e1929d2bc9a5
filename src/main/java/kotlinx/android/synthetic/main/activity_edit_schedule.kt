// The views of activity_edit_schedule.xml, read from a screen, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.activity_edit_schedule

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.R

/**
 * allDayCheckbox and everydayCheckbox are typed CheckBox, so isChecked and change listeners are
 * available directly.
 */
val Activity.allDayCheckbox: CheckBox get() = findViewById(R.id.allDayCheckbox)
/**
 * backButton and saveButton also exist in the add-item package; star-importing both packages makes
 * these names ambiguous.
 */
val Activity.backButton: View get() = findViewById(R.id.backButton)
/**
 * Each of the three time rows has a layout, a text view and an icon view, and every access looks
 * each one up separately.
 */
val Activity.endTimeCrossOrArrowIcon: ImageView get() = findViewById(R.id.endTimeCrossOrArrowIcon)
val Activity.endTimeLayout: View get() = findViewById(R.id.endTimeLayout)
val Activity.endTimeTextView: TextView get() = findViewById(R.id.endTimeTextView)
val Activity.everydayCheckbox: CheckBox get() = findViewById(R.id.everydayCheckbox)
val Activity.intervalCrossOrArrowIcon: ImageView get() = findViewById(R.id.intervalCrossOrArrowIcon)
val Activity.intervalLayout: View get() = findViewById(R.id.intervalLayout)
val Activity.intervalTextView: TextView get() = findViewById(R.id.intervalTextView)
val Activity.saveButton: View get() = findViewById(R.id.saveButton)
val Activity.startTimeCrossOrArrowIcon: ImageView get() = findViewById(R.id.startTimeCrossOrArrowIcon)
val Activity.startTimeLayout: View get() = findViewById(R.id.startTimeLayout)
val Activity.startTimeTextView: TextView get() = findViewById(R.id.startTimeTextView)
