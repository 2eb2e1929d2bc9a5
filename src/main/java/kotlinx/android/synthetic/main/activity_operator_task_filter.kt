// The views of activity_operator_task_filter.xml, read from a screen, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.activity_operator_task_filter

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvovik.core.android.R

/**
 * Looks the view up afresh on each access. The message and task filter packages declare the same
 * property name with the same id, and because R.id values are shared, whichever one is imported
 * finds the same view.
 */
val Activity.backButtonView: View get() = findViewById(R.id.backButtonView)
val Activity.departmentsCrossOrArrowIcon: ImageView get() = findViewById(R.id.departmentsCrossOrArrowIcon)
val Activity.departmentsLayout: View get() = findViewById(R.id.departmentsLayout)
val Activity.departmentsTextView: TextView get() = findViewById(R.id.departmentsTextView)
val Activity.mainLayout: View get() = findViewById(R.id.mainLayout)
val Activity.resetButton: View get() = findViewById(R.id.resetButton)
/**
 * The view under R.id.statusLayout must be a LinearLayout or a subclass for this read to succeed.
 */
val Activity.statusLayout: LinearLayout get() = findViewById(R.id.statusLayout)
val Activity.updateButton: View get() = findViewById(R.id.updateButton)
