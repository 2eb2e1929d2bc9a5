// The views of fragment_location_pick.xml, read from a fragment's view, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.fragment_location_pick

import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.pelvovik.core.android.R

/**
 * Each read goes through requireView, which throws before the fragment's view exists or after it
 * is destroyed. The two LinearLayouts can take added children without a cast.
 */
val Fragment.buttonContainer: View get() = requireView().findViewById(R.id.buttonContainer)
val Fragment.locationsLayout: LinearLayout get() = requireView().findViewById(R.id.locationsLayout)
val Fragment.saveButton: View get() = requireView().findViewById(R.id.saveButton)
val Fragment.suggestionsLayout: LinearLayout get() = requireView().findViewById(R.id.suggestionsLayout)
