// The views of activity_edit_map.xml, read from a screen, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.activity_edit_map

import android.app.Activity
import android.view.View
import android.widget.Button
import com.pelvovik.core.android.R
import com.pelvovik.core.android.view.MapImageView

val Activity.backButtonView: View get() = findViewById(R.id.backButtonView)
val Activity.button: Button get() = findViewById(R.id.button)
/**
 * Typed as a plain View, so only View methods such as visibility are available without a cast.
 */
val Activity.googleMapContainer: View get() = findViewById(R.id.googleMapContainer)
val Activity.googleMapHeader: View get() = findViewById(R.id.googleMapHeader)
val Activity.mapHeader: View get() = findViewById(R.id.mapHeader)
/**
 * Cast to the project's MapImageView, so the layout must declare that class at this id.
 */
val Activity.mapImageView: MapImageView get() = findViewById(R.id.mapImageView)
