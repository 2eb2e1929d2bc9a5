// The views of fragment_pin_draw.xml, read from a fragment's view, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.fragment_pin_draw

import androidx.fragment.app.Fragment
import com.pelvovik.core.android.R
import com.pelvovik.core.android.view.MapImageView

/**
 * MapImageView is this app's own view class. The read throws when the fragment has no view or the
 * id is absent.
 */
val Fragment.mapPinView: MapImageView get() = requireView().findViewById(R.id.mapPinView)
