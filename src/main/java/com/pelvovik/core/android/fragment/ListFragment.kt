/*
 * Base fragment that shows a list with an optional search and filter header, pull-to-refresh and
 * paging as the user scrolls. The ListView's adapter joins a static header adapter with an inner
 * adapter that forwards every call to whatever adapter a subclass passes to setAdapter, and starts
 * out empty. Subclasses supply data by overriding freshDataNeeded, moreDataNeeded, searchChange,
 * filterChange and onDownload; all but moreDataNeeded throw unless overridden. After changing data
 * they call notifyDataSetChanged, which refreshes the header description and filter badge, and
 * which, like setAdapter, needs onViewCreated to have assigned twoAdapter first.
 */
package com.pelvovik.core.android.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.DebugActivity
import com.pelvovik.core.android.helper.AdapterOnAdapter
import com.pelvovik.core.android.helper.StaticViewsAdapter
import com.pelvovik.core.android.util.hideSoftKeyboard
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.visibleOrNot

@Suppress("ProtectedInFinal")
@SuppressLint("SetTextI18n")
open class ListFragment : SRBaseFragment() {
    /**
     * Decides when onResume calls freshDataNeeded; the default is ON_RESUME_IF_EMPTY.
     */
    enum class RefreshPolicy {
        /**
         * Refreshing is done manually
         */
        MANUALLY,
        /**
         * If the list gets an onResume-event, the Fragment requests a refresh if
         * the list is empty
         */
        ON_RESUME_IF_EMPTY,
        /**
         * If the list gets an onResume-event, the Fragment requests a refresh
         * always
         */
        ON_RESUME_ALWAYS
    }

    /**
     * Assigned in onViewCreated, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var twoAdapter: BaseAdapter
    /**
     * Read in onViewCreated, so it must be set before that to drop the header; when false,
     * position 0 also counts as a list item in the click handlers.
     */
    var visibleTop: Boolean = true
    /**
     * Non-blank searches shorter than this show a snackbar instead of calling searchChange: "ab"
     * is rejected, "abc" is passed on.
     */
    private val minSearchCharacters = 3

    protected var refreshPolicy: RefreshPolicy = RefreshPolicy.ON_RESUME_IF_EMPTY
    /**
     * Subtracted in calcCount: with 12 rows and 2 special items, describeData reports 10 results.
     */
    protected var specialitems = 0  // Number of artificial items in the adapter that are not counted as results
    /**
     * Called with this fragment when the nav button is pressed; does nothing by default.
     */
    protected var navButtonCLicked: (ListFragment) -> Unit = {}

    /**
     * Shows the description of the fetched data
     */
    protected lateinit var filterTextView: TextView
    /**
     * Bound from the header row in onViewCreated, together with filterTextView and
     * downloadButtonLayout.
     */
    protected lateinit var filterButtonLayout: LinearLayout
    protected lateinit var downloadButtonLayout: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Title
        requireView().findViewById<TextView>(R.id.navTextView).let {
            DebugActivity.bindIfEnabledTo(activity, it)
        }

        // BackButton
        requireView().findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            activity?.onBackPressed()
        }

        // NavButton
        requireView().findViewById<ImageButton>(R.id.navButton).setOnClickListener {
            navButtonCLicked(this)
        }


        // The header adapter holds one row inflated from view_filter; the click handlers below
        // treat position 0 as that row.
        val topAdapter = StaticViewsAdapter(requireActivity(), intArrayOf(R.layout.view_filter))
        val lazyAdapter = LazyLoadAdapter()
        twoAdapter = AdapterOnAdapter(topAdapter, lazyAdapter)
        requireView().findViewById<ListView>(R.id.listView).adapter = twoAdapter
        requireView().findViewById<ListView>(R.id.listView).setOnItemClickListener { _, _, position, _ ->
            val o = requireView().findViewById<ListView>(R.id.listView).adapter.getItem(position)
            // While shown, position 0 is the header row added by the top adapter, so clicks on it
            // are ignored and only list items reach itemClicked.
            if (position > 0 || !visibleTop) {
                itemClicked(o)
            }
        }
        // Returns true even for the ignored header row, so the long click is always consumed.
        requireView().findViewById<ListView>(R.id.listView).setOnItemLongClickListener { _, _, position, _ ->
            val o = requireView().findViewById<ListView>(R.id.listView).adapter.getItem(position)
            if (position > 0 || !visibleTop) {
                itemLongClicked(o)
            }
            true
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefresh).setOnRefreshListener {
            // freshDataNeeded runs synchronously here and the spinner is cleared straight away, so
            // it does not wait for any loading the subclass starts.
            freshDataNeeded()
            requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefresh).isRefreshing = false
        }

        // Header views
        val listHeader = topAdapter.views[0]
        val searchEditText = listHeader.findViewById<EditText>(R.id.searchEditText)
        val searchButton = listHeader.findViewById<ImageView>(R.id.searchButton)
        val deleteButton = listHeader.findViewById<ImageView>(R.id.deleteButton)
        filterTextView = listHeader.findViewById(R.id.filterTextView)
        filterButtonLayout = listHeader.findViewById(R.id.filterButtonLayout)
        downloadButtonLayout = listHeader.findViewById(R.id.downloadButtonLayout)

        // react on 'enter' in search edittext
        searchEditText.setOnKeyListener { _, keyCode, keyevent ->
            if (keyevent.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                searchButton.performClick()
                true
            } else false
        }

        // deletes text entered in edit-text
        deleteButton.setOnClickListener {
            // Clearing the text and calling searchChange lets the subclass reload without the
            // search word.
            activity?.hideSoftKeyboard()
            deleteButton.visibleOrNot(false)
            searchEditText.setText(null)
            searchChange()
        }

        // press of searchButton -> triggers a search request
        searchButton.setOnClickListener {
            activity?.hideSoftKeyboard()
            val searchWord = searchEditText.text.toString()

            // The delete button shows only while there is non-blank text to delete.
            deleteButton.visibleOrNot(searchWord.isNotBlank())

            // A blank search is passed on to searchChange, so an empty field acts as clearing the
            // search.
            if (searchWord.isNotBlank() && searchWord.length < minSearchCharacters) {
                val errorMessage = getString(R.string.error_character_limit, minSearchCharacters.toString())
                showSnackBar(errorMessage)
            } else {
                searchChange()
            }
        }

        // Press on filter
        filterButtonLayout.setOnClickListener {
            filterChange()
        }

        // Press on download
        downloadButtonLayout.setOnClickListener {
            onDownload()
        }

        // Remove the header if it should not be visible
        if (!visibleTop) {
            topAdapter.views.clear()
        }
    }

    override fun onResume() {
        super.onResume()
        // && binds tighter than ||, so ON_RESUME_ALWAYS refreshes every time and
        // ON_RESUME_IF_EMPTY only when the data adapter has no rows, special items included.
        if (refreshPolicy == RefreshPolicy.ON_RESUME_ALWAYS || refreshPolicy == RefreshPolicy.ON_RESUME_IF_EMPTY && listAdapter.count == 0) {
            freshDataNeeded()
        }
    }

    open fun itemClicked(item: Any?) {}
    open fun itemLongClicked(item: Any?) {}

    /**
     * Called from onResume under the default policy and from pull-to-refresh, so a subclass that
     * does not override it throws on first resume.
     */
    open fun freshDataNeeded() {
        throw Exception("Refresh data not implemented.")
    }

    /**
     * Called from LazyLoadAdapter.getView for each row drawn near the end, so it can run many
     * times in a row and should tolerate repeat calls.
     */
    open fun moreDataNeeded() {}

    open fun searchChange() {
        throw Exception("Text search not implemented.")
    }

    open fun filterChange() {
        throw Exception("Filter change not implemented.")
    }

    open fun onDownload() {
        throw Exception("Filter change not implemented.")
    }

    /**
     * A count of zero or less, after removing special items, gives the no-result text.
     */
    open fun describeData(): String {
        val count = calcCount(listAdapter.count)
        return if (count > 0) {
            getString(R.string.description_fetched_x_results, count.toString())
        } else getString(R.string.description_no_result)
    }

    /**
     * Override when filter/search has been applied
     */
    open fun getFilterCount(): Int = 0

    /**
     * Starts as NullAdapter so counts are 0 before any setAdapter call.
     */
    private var listAdapter: BaseAdapter = NullAdapter()

    /**
     * Needs the view to exist, because it writes to filterTextView and looks up the badge.
     */
    protected fun notifyDataSetChanged() {
        twoAdapter.notifyDataSetChanged()
        filterTextView.text = describeData()

        // The badge shows only when getFilterCount is positive; its text is still set, to "0",
        // when hidden.
        requireView().findViewById<TextView>(R.id.numberFilterTextView)?.let {
            it.visibleOrGone(getFilterCount() > 0)
        }

        requireView().findViewById<TextView>(R.id.numberFilterTextView)?.let {
            it.text = getFilterCount().toString()
        }
    }

    /**
     * LazyLoadAdapter reads listAdapter on every call, so swapping it here and notifying is
     * enough; the ListView keeps the same adapter.
     */
    protected fun setAdapter(baseAdapter: BaseAdapter) {
        listAdapter = baseAdapter
        twoAdapter.notifyDataSetChanged()
    }

    /**
     * With 50 rows, getView for positions 41 to 49 (50 - 41 = 9, under 10) calls moreDataNeeded;
     * position 40 gives 10 and does not.
     */
    private val pagingDistance = 10

    protected fun setTitle(s: String) {
        requireView().findViewById<TextView>(R.id.navTextView).text = s
    }

    /**
     * Reads the header search field from the view on each access, not a cached value.
     */
    protected val search: String? get() {
        return requireView().findViewById<EditText>(R.id.searchEditText)?.text?.toString()
    }

    protected fun setNavigationButtonVisibleOrGone(how: Boolean) {
        requireView().findViewById<ImageButton>(R.id.navButton).visibleOrGone(how)
    }

    /**
     * For example 12 rows with 2 special items gives 10; if rows are fewer than special items the
     * result is negative, which describeData shows as no result.
     */
    private fun calcCount(items: Int): Int = if (items > 0) items - specialitems else 0

    /**
     * Forwards every call to the current listAdapter and asks for more data as rendering nears the
     * end.
     */
    private inner class LazyLoadAdapter : BaseAdapter() {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // count is listAdapter.count, so the distance is measured against the data rows only.
            if (count - position < pagingDistance) {
                moreDataNeeded()
            }
            return listAdapter.getView(position, convertView, parent)
        }

        override fun getItem(position: Int): Any = listAdapter.getItem(position)

        override fun getItemId(position: Int): Long = listAdapter.getItemId(position)

        override fun getCount(): Int = listAdapter.count
    }

    /**
     * Placeholder with no rows; since getCount is 0 the ListView never asks it for a view.
     */
    private class NullAdapter : BaseAdapter() {
        override fun getCount(): Int = 0
        override fun getItem(position: Int): Any = Any()
        override fun getItemId(position: Int): Long = 0
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? = convertView
    }
}
