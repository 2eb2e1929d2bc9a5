// The views of list_item_transport_location.xml, read from a row or dialog view, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.list_item_transport_location.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.R

/**
 * Each read searches the row again. deleteButton, etaLayout and waitingLayout are plain Views, so
 * without a cast only View members such as visibility and clicks are available; the three text
 * properties are TextViews.
 */
val View.addressTextView: TextView get() = findViewById(R.id.addressTextView)
val View.deleteButton: View get() = findViewById(R.id.deleteButton)
val View.distanceTimeTextView: TextView get() = findViewById(R.id.distanceTimeTextView)
val View.etaLayout: View get() = findViewById(R.id.etaLayout)
val View.iconImageView: ImageView get() = findViewById(R.id.iconImageView)
val View.numberTextView: TextView get() = findViewById(R.id.numberTextView)
val View.waitingLayout: View get() = findViewById(R.id.waitingLayout)
