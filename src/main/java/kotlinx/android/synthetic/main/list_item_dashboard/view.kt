// The views of list_item_dashboard.xml, read from a row or dialog view, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.list_item_dashboard.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.R

/**
 * Called on an inflated row. Each read searches the row and its descendants again, so an adapter
 * that binds many rows repeats the lookup for every row and every read.
 */
val View.iconImageView: ImageView get() = findViewById(R.id.iconImageView)
val View.lblDescription: TextView get() = findViewById(R.id.lblDescription)
val View.lblTitle: TextView get() = findViewById(R.id.lblTitle)
