// The views of activity_message.xml, read from a screen, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.activity_message

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.R

/**
 * Every property here runs findViewById again on each read and keeps no cache. The id must be in
 * the activity's current content view: the property type is non-null, so a missing view makes the
 * read throw instead of returning null.
 */
val Activity.forwardButton: View get() = findViewById(R.id.forwardButton)
/**
 * The .view package has a property of the same name for View receivers. R.id values are shared by
 * all layouts, so both find the first view with R.id.imageView under their receiver, whichever
 * layout inflated it.
 */
val Activity.imageView: ImageView get() = findViewById(R.id.imageView)
val Activity.inBodyTextView: TextView get() = findViewById(R.id.inBodyTextView)
val Activity.inContainer: View get() = findViewById(R.id.inContainer)
val Activity.inDateTextView: TextView get() = findViewById(R.id.inDateTextView)
val Activity.inRecipientTextView: TextView get() = findViewById(R.id.inRecipientTextView)
val Activity.inSenderTextView: TextView get() = findViewById(R.id.inSenderTextView)
val Activity.inTitleTextView: TextView get() = findViewById(R.id.inTitleTextView)
val Activity.incoming_message_button_layout: View get() = findViewById(R.id.incoming_message_button_layout)
val Activity.objectLayout: View get() = findViewById(R.id.objectLayout)
val Activity.outBodyTextView: TextView get() = findViewById(R.id.outBodyTextView)
val Activity.outContainer: View get() = findViewById(R.id.outContainer)
val Activity.outRecipientsTextView: TextView get() = findViewById(R.id.outRecipientsTextView)
val Activity.outTitleTextView: TextView get() = findViewById(R.id.outTitleTextView)
val Activity.replyButton: View get() = findViewById(R.id.replyButton)
val Activity.seenAtTextView: TextView get() = findViewById(R.id.seenAtTextView)
val Activity.send: Button get() = findViewById(R.id.send)
