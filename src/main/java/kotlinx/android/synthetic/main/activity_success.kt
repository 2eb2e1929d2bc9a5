// The views of activity_success.xml, read from a screen, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.activity_success

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.pelvovik.core.android.R

val Activity.backButtonView: View get() = findViewById(R.id.backButtonView)
val Activity.bigTextView: TextView get() = findViewById(R.id.bigTextView)
/**
 * A plain View under the general id R.id.button. The same id is read in the trip type and phone
 * register files, and the lookup finds whichever view has it in the current content.
 */
val Activity.button: View get() = findViewById(R.id.button)
val Activity.smallTextView: TextView get() = findViewById(R.id.smallTextView)
val Activity.titleTextView: TextView get() = findViewById(R.id.titleTextView)
