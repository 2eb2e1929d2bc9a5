// The views of list_item_task_swipe.xml, read from a row or dialog view, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.list_item_task_swipe.view

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.R

/**
 * actionButton is a Button and listItem is a plain View. Both are searched in the receiver's tree
 * on every read.
 */
val View.actionButton: Button get() = findViewById(R.id.actionButton)
val View.iconImageView: ImageView get() = findViewById(R.id.iconImageView)
val View.imageView: ImageView get() = findViewById(R.id.imageView)
/**
 * findViewById also checks the view it is called on, so this works on a receiver that contains
 * R.id.listItem and on the listItem view itself.
 */
val View.listItem: View get() = findViewById(R.id.listItem)
val View.mapImageView: ImageView get() = findViewById(R.id.mapImageView)
val View.statusImageView: ImageView get() = findViewById(R.id.statusImageView)
val View.subtitleTextView: TextView get() = findViewById(R.id.subtitleTextView)
val View.titleTextView: TextView get() = findViewById(R.id.titleTextView)
