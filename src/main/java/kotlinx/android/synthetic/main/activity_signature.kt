// The views of activity_signature.xml, read from a screen, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.activity_signature

import android.app.Activity
import android.view.View
import android.widget.ImageView
import com.pelvovik.core.android.R
import se.warting.signatureview.views.SignaturePad

val Activity.backButton: View get() = findViewById(R.id.backButton)
val Activity.clearButton: View get() = findViewById(R.id.clearButton)
val Activity.confirmButton: View get() = findViewById(R.id.confirmButton)
val Activity.imageView: ImageView get() = findViewById(R.id.imageView)
/**
 * SignaturePad comes from the se.warting.signatureview library. The property keeps the snake_case
 * id name and looks the view up again on every read.
 */
val Activity.signature_pad: SignaturePad get() = findViewById(R.id.signature_pad)
