// The views of dialog_trip_responder.xml, read from a row or dialog view, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.dialog_trip_responder.view

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvovik.core.android.R

/**
 * leftButton is read as a plain View, while rightButton, positiveButton and negativeButton are
 * Buttons, so only those offer Button members without a cast. All of them search the receiver's
 * tree on every read.
 */
val View.leftButton: View get() = findViewById(R.id.leftButton)
val View.locationsLayout: LinearLayout get() = findViewById(R.id.locationsLayout)
val View.negativeButton: Button get() = findViewById(R.id.negativeButton)
val View.positiveButton: Button get() = findViewById(R.id.positiveButton)
val View.rightButton: Button get() = findViewById(R.id.rightButton)
val View.securityCompanyTextView: TextView get() = findViewById(R.id.securityCompanyTextView)
val View.stateTextView: TextView get() = findViewById(R.id.stateTextView)
