// The views of dialog_message.xml, read from a row or dialog view, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.dialog_message.view

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.R

/**
 * Searches the receiver view and its descendants on each read, so it is called on the inflated
 * dialog view. negativeButton and positiveButton are typed Button here, and plain View in the pick
 * image file.
 */
val View.backImageView: ImageView get() = findViewById(R.id.backImageView)
val View.dialogueTitle: TextView get() = findViewById(R.id.dialogueTitle)
val View.imageView: ImageView get() = findViewById(R.id.imageView)
val View.messageLayout: View get() = findViewById(R.id.messageLayout)
val View.negativeButton: Button get() = findViewById(R.id.negativeButton)
val View.objectLayout: View get() = findViewById(R.id.objectLayout)
val View.positiveButton: Button get() = findViewById(R.id.positiveButton)
