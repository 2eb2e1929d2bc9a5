// The views of activity_event_filter.xml, read from a screen, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.activity_event_filter

import android.app.Activity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvovik.core.android.R

val Activity.backButtonView: View get() = findViewById(R.id.backButtonView)
/**
 * Typed LinearLayout rather than View, so callers can add or remove children without a cast; the
 * same holds for the severity, user and visibility layouts.
 */
val Activity.categoryLayout: LinearLayout get() = findViewById(R.id.categoryLayout)
/**
 * The date buttons are ImageButtons, and the layout's class must match that type or the cast fails
 * on access.
 */
val Activity.fromDateButton: ImageButton get() = findViewById(R.id.fromDateButton)
val Activity.fromDateTextView: TextView get() = findViewById(R.id.fromDateTextView)
/**
 * Read as a plain View, so a caller that needs its layout class must cast it.
 */
val Activity.mainLayout: View get() = findViewById(R.id.mainLayout)
val Activity.resetButton: View get() = findViewById(R.id.resetButton)
val Activity.severityLayout: LinearLayout get() = findViewById(R.id.severityLayout)
val Activity.toDateButton: ImageButton get() = findViewById(R.id.toDateButton)
val Activity.toDateTextView: TextView get() = findViewById(R.id.toDateTextView)
val Activity.updateButton: View get() = findViewById(R.id.updateButton)
val Activity.userLayout: LinearLayout get() = findViewById(R.id.userLayout)
val Activity.visibilityContainer: View get() = findViewById(R.id.visibilityContainer)
val Activity.visibilityLayout: LinearLayout get() = findViewById(R.id.visibilityLayout)
