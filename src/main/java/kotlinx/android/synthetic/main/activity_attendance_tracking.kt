// The views of activity_attendance_tracking.xml, read from a screen, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.activity_attendance_tracking

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvovik.core.android.R

/**
 * Nothing is cached: each read searches the activity's view tree again, so keep the result in a
 * local when it is used repeatedly.
 */
val Activity.breakDurationTextView: TextView get() = findViewById(R.id.breakDurationTextView)
/**
 * Names such as button_container and lblSecondary are kept exactly as the layout ids, since each
 * getter reads the id of the same name.
 */
val Activity.button_container: View get() = findViewById(R.id.button_container)
val Activity.filterButtonLayout: View get() = findViewById(R.id.filterButtonLayout)
val Activity.filterTextView: TextView get() = findViewById(R.id.filterTextView)
val Activity.iconImageView: ImageView get() = findViewById(R.id.iconImageView)
val Activity.lblSecondary: TextView get() = findViewById(R.id.lblSecondary)
/**
 * Typed Button, so text and click listeners can be set without a cast; the layout must really use
 * a Button here.
 */
val Activity.leftButton: Button get() = findViewById(R.id.leftButton)
val Activity.nameValueText: TextView get() = findViewById(R.id.nameValueText)
val Activity.numberFilterTextView: TextView get() = findViewById(R.id.numberFilterTextView)
val Activity.profileImage: ImageView get() = findViewById(R.id.profileImage)
val Activity.rightButton: Button get() = findViewById(R.id.rightButton)
val Activity.roleValueText: TextView get() = findViewById(R.id.roleValueText)
val Activity.searchLayout: View get() = findViewById(R.id.searchLayout)
val Activity.subtitleTextView: TextView get() = findViewById(R.id.subtitleTextView)
val Activity.timesheetRecyclerView: RecyclerView get() = findViewById(R.id.timesheetRecyclerView)
val Activity.titleTextView: TextView get() = findViewById(R.id.titleTextView)
val Activity.todayShift: View get() = findViewById(R.id.todayShift)
/**
 * A plain View here but a LinearLayout in the event filter package; the import decides which one a
 * caller gets.
 */
val Activity.userLayout: View get() = findViewById(R.id.userLayout)
val Activity.viewTeamMember: View get() = findViewById(R.id.viewTeamMember)
