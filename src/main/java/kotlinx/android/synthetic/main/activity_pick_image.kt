// The views of activity_pick_image.xml, read from a screen, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.activity_pick_image

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.canhub.cropper.CropImageView
import com.pelvovik.core.android.R

val Activity.activityLayout: View get() = findViewById(R.id.activityLayout)
val Activity.backButton: View get() = findViewById(R.id.backButton)
/**
 * CropImageView comes from the com.canhub.cropper library. The read needs a content view that
 * holds R.id.cropImageView, or the non-null return throws.
 */
val Activity.cropImageView: CropImageView get() = findViewById(R.id.cropImageView)
val Activity.negativeButton: View get() = findViewById(R.id.negativeButton)
val Activity.positiveButton: View get() = findViewById(R.id.positiveButton)
val Activity.titleTextView: TextView get() = findViewById(R.id.titleTextView)
