// The views of list_item_patrol_definition.xml, read from a row or dialog view, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.list_item_patrol_definition.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.R

/**
 * All three properties search the receiver and its descendants on every read and return the first
 * view with the id. The same names exist for other row layouts with the same ids.
 */
val View.imageView: ImageView get() = findViewById(R.id.imageView)
val View.subtitleTextView: TextView get() = findViewById(R.id.subtitleTextView)
val View.titleTextView: TextView get() = findViewById(R.id.titleTextView)
