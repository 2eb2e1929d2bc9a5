// The views of activity_personnel.xml, read from a screen, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.activity_personnel

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelvovik.core.android.R

val Activity.backButton: View get() = findViewById(R.id.backButton)
/**
 * Both views come from androidx. Each read repeats the lookup, so a caller that uses one many
 * times in a row can keep it in a local.
 */
val Activity.pullToRefresh: SwipeRefreshLayout get() = findViewById(R.id.pullToRefresh)
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
