// The views of list_item_timesheet.xml, read from a row or dialog view, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.list_item_timesheet.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.R

/**
 * Read from an inflated timesheet row, with a new search on each access. The lbl views and
 * titleTextView must be TextViews or subclasses, or the read fails the cast.
 */
val View.iconImageView: ImageView get() = findViewById(R.id.iconImageView)
val View.lblSecondary: TextView get() = findViewById(R.id.lblSecondary)
val View.lblTertiary: TextView get() = findViewById(R.id.lblTertiary)
val View.titleTextView: TextView get() = findViewById(R.id.titleTextView)
