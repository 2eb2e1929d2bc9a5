// The views of activity_pick_media.xml, read from a screen, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.activity_pick_media

import android.app.Activity
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.pelvovik.core.android.R

val Activity.addMediaButton: View get() = findViewById(R.id.addMediaButton)
val Activity.backButton: View get() = findViewById(R.id.backButton)
/**
 * Although the name says layout, the view is read as a ListView. The view with
 * R.id.mediaListLayout must be a ListView or a subclass, or the read fails the cast.
 */
val Activity.mediaListLayout: ListView get() = findViewById(R.id.mediaListLayout)
val Activity.navTextView: TextView get() = findViewById(R.id.navTextView)
val Activity.saveButton: View get() = findViewById(R.id.saveButton)
