// The views of activity_personnel_dashboards.xml, read from a screen, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.activity_personnel_dashboards

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.R

/**
 * The three Layout views are read only as View, the two value texts as TextView and the two images
 * as ImageView. A view of another class under one of these ids fails the cast on read, and each
 * access searches again.
 */
val Activity.assignAssetLayout: View get() = findViewById(R.id.assignAssetLayout)
val Activity.assignPatrolLayout: View get() = findViewById(R.id.assignPatrolLayout)
val Activity.backButton: View get() = findViewById(R.id.backButton)
val Activity.nameValueText: TextView get() = findViewById(R.id.nameValueText)
val Activity.profileImage: ImageView get() = findViewById(R.id.profileImage)
val Activity.roleValueText: TextView get() = findViewById(R.id.roleValueText)
val Activity.sendMessageLayout: View get() = findViewById(R.id.sendMessageLayout)
val Activity.statusImageView: ImageView get() = findViewById(R.id.statusImageView)
