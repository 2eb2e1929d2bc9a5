// The views of list_item_event.xml, read from a row or dialog view, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.list_item_event.view

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvovik.core.android.R

/**
 * Each read searches the receiver row again. titleTextView and mapImageView have the same names
 * and ids in other row files, so the same R.id constant is found in whichever row the receiver is.
 */
val View.addressTextView: TextView get() = findViewById(R.id.addressTextView)
val View.categoryTextView: TextView get() = findViewById(R.id.categoryTextView)
/**
 * Read as a LinearLayout, so its children can be changed through LinearLayout members without a
 * cast.
 */
val View.credibilityBar: LinearLayout get() = findViewById(R.id.credibilityBar)
val View.editImageView: ImageView get() = findViewById(R.id.editImageView)
val View.mapImageView: ImageView get() = findViewById(R.id.mapImageView)
val View.mediaIconImageView: ImageView get() = findViewById(R.id.mediaIconImageView)
val View.statusTextView: TextView get() = findViewById(R.id.statusTextView)
val View.thumbnailImageView: ImageView get() = findViewById(R.id.thumbnailImageView)
val View.titleTextView: TextView get() = findViewById(R.id.titleTextView)
