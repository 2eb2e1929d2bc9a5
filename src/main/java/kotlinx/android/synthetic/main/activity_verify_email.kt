// The views of activity_verify_email.xml, read from a screen, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.activity_verify_email

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.pelvovik.core.android.R

/**
 * Each property looks its view up afresh. resendButton and resendLayout are separate lookups, so
 * hiding the layout does not change the button's own visibility value.
 */
val Activity.backButton: View get() = findViewById(R.id.backButton)
val Activity.closeButton: View get() = findViewById(R.id.closeButton)
val Activity.emailTextView: TextView get() = findViewById(R.id.emailTextView)
val Activity.loginButton: View get() = findViewById(R.id.loginButton)
val Activity.navTextView: TextView get() = findViewById(R.id.navTextView)
val Activity.resendButton: View get() = findViewById(R.id.resendButton)
val Activity.resendLayout: View get() = findViewById(R.id.resendLayout)
val Activity.titleTextView: TextView get() = findViewById(R.id.titleTextView)
