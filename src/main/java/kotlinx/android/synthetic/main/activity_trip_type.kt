// The views of activity_trip_type.xml, read from a screen, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.activity_trip_type

import android.app.Activity
import android.view.View
import android.widget.ListView
import com.pelvovik.core.android.R

val Activity.button: View get() = findViewById(R.id.button)
/**
 * Read as a ListView on each access. The view with R.id.listView must be a ListView or a subclass.
 */
val Activity.listView: ListView get() = findViewById(R.id.listView)
