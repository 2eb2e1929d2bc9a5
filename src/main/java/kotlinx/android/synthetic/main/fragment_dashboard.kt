// The views of fragment_dashboard.xml, read from a fragment's view, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.fragment_dashboard

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelvovik.core.android.R

/**
 * requireView throws IllegalStateException while the fragment has no view, so these reads work
 * only between onCreateView and onDestroyView. Each read repeats the search.
 */
val Fragment.pullToRefresh: SwipeRefreshLayout get() = requireView().findViewById(R.id.pullToRefresh)
val Fragment.recyclerView: RecyclerView get() = requireView().findViewById(R.id.recyclerView)
