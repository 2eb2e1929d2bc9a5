// The views of activity_task_filter.xml, read from a screen, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.activity_task_filter

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvovik.core.android.R

/**
 * Every read calls findViewById again. Assets, business clients, departments, and the from and to
 * times each come as three views with a shared prefix: a Layout, a TextView and a CrossOrArrowIcon
 * ImageView.
 */
val Activity.assetsCrossOrArrowIcon: ImageView get() = findViewById(R.id.assetsCrossOrArrowIcon)
val Activity.assetsLayout: View get() = findViewById(R.id.assetsLayout)
val Activity.assetsTextView: TextView get() = findViewById(R.id.assetsTextView)
val Activity.backButtonView: View get() = findViewById(R.id.backButtonView)
val Activity.businessClientsCrossOrArrowIcon: ImageView get() = findViewById(R.id.businessClientsCrossOrArrowIcon)
val Activity.businessClientsLayout: View get() = findViewById(R.id.businessClientsLayout)
val Activity.businessClientsTextView: TextView get() = findViewById(R.id.businessClientsTextView)
val Activity.departmentsCrossOrArrowIcon: ImageView get() = findViewById(R.id.departmentsCrossOrArrowIcon)
val Activity.departmentsLayout: View get() = findViewById(R.id.departmentsLayout)
val Activity.departmentsTextView: TextView get() = findViewById(R.id.departmentsTextView)
val Activity.fromCrossOrArrowIcon: ImageView get() = findViewById(R.id.fromCrossOrArrowIcon)
val Activity.fromTimeLayout: View get() = findViewById(R.id.fromTimeLayout)
val Activity.fromTimeTextView: TextView get() = findViewById(R.id.fromTimeTextView)
val Activity.mainLayout: View get() = findViewById(R.id.mainLayout)
val Activity.resetButton: View get() = findViewById(R.id.resetButton)
/**
 * statusLayout and visibilityLayout are typed LinearLayout, so their LinearLayout members can be
 * used without a cast. Both views must be LinearLayouts or subclasses, or the read fails the cast.
 */
val Activity.statusLayout: LinearLayout get() = findViewById(R.id.statusLayout)
val Activity.toCrossOrArrowIcon: ImageView get() = findViewById(R.id.toCrossOrArrowIcon)
val Activity.toTimeLayout: View get() = findViewById(R.id.toTimeLayout)
val Activity.toTimeTextView: TextView get() = findViewById(R.id.toTimeTextView)
/**
 * The operator task filter package declares updateButton, mainLayout and other names for Activity
 * too. A file that uses both packages must import one of them under an alias or use full names.
 */
val Activity.updateButton: View get() = findViewById(R.id.updateButton)
val Activity.visibilityLayout: LinearLayout get() = findViewById(R.id.visibilityLayout)
