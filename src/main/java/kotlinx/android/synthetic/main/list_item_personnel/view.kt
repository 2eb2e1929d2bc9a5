// The views of list_item_personnel.xml, read from a row or dialog view, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.list_item_personnel.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.R

/**
 * Each property searches the receiver's tree again on every read. A row without one of these ids
 * makes that read throw, because the property type is non-null while findViewById returns null.
 */
val View.iconImageView: ImageView get() = findViewById(R.id.iconImageView)
val View.imageView: ImageView get() = findViewById(R.id.imageView)
val View.statusImageView: ImageView get() = findViewById(R.id.statusImageView)
val View.subtitleTextView: TextView get() = findViewById(R.id.subtitleTextView)
val View.titleTextView: TextView get() = findViewById(R.id.titleTextView)
