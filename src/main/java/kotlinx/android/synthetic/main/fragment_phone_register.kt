// The views of fragment_phone_register.xml, read from a fragment's view, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.fragment_phone_register

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.pelvovik.core.android.R

/**
 * Each read calls requireView, which throws IllegalStateException outside the fragment's view
 * lifetime, and then searches that view for the id.
 */
val Fragment.button: View get() = requireView().findViewById(R.id.button)
val Fragment.editText: EditText get() = requireView().findViewById(R.id.editText)
val Fragment.titleTextView: TextView get() = requireView().findViewById(R.id.titleTextView)
/**
 * tv0 to tv5 are six separate TextViews under their own ids. There is no list or index over them,
 * so code that reaches them by number must name each property.
 */
val Fragment.tv0: TextView get() = requireView().findViewById(R.id.tv0)
val Fragment.tv1: TextView get() = requireView().findViewById(R.id.tv1)
val Fragment.tv2: TextView get() = requireView().findViewById(R.id.tv2)
val Fragment.tv3: TextView get() = requireView().findViewById(R.id.tv3)
val Fragment.tv4: TextView get() = requireView().findViewById(R.id.tv4)
val Fragment.tv5: TextView get() = requireView().findViewById(R.id.tv5)
val Fragment.versionTextView: TextView get() = requireView().findViewById(R.id.versionTextView)
