/*
 * A BaseAdapter for any item type. Each row is inflated from a single layout, or a recycled row is
 * reused, and the row is passed with its item to decorator. It also carries a SwipeHelper. Through
 * it the decorator can bind swipe rows to keys, so that open and closed states survive recycling.
 */
package com.pelvovik.core.android.helper

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.annotation.LayoutRes
import com.pelvovik.core.android.view.SwipeRevealLayout

/**
 * A list adapter over items, with one row inflated from layoutResId per item (recycled rows are
 * reused) and filled by decorator. Assigning items does not redraw the list; updateItems does.
 */
class GenericListAdapter<T>(context: Context, var items: List<T>, @LayoutRes private val layoutResId: Int) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)

    /**
     * Runs for every row shown, recycled ones included, so it must set every part of the view it
     * uses.
     */
    var decorator: (T, View) -> Unit = { _, _ -> }

    /**
     * Keeps the open or closed state of swipe rows, keyed by the caller, as rows are recycled.
     */
    val swipeHelper = SwipeHelper()

    fun updateItems(items: List<T>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getCount() = items.size

    override fun getItem(position: Int): T = items[position]

    /**
     * Ids are positions, so they change meaning when the items change.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled view is reused without checking, which fits because all rows share one
        // layout.
        val view = convertView ?: inflater.inflate(layoutResId, parent, false)
        decorator(items[position], view)
        return view
    }

    /**
     * Remembers which keys are open. bind restores a (possibly recycled) row to its key's state
     * without animation, and the row reports later swipes back here.
     */
    class SwipeHelper {
        private val openKeys = mutableSetOf<String>()
        private val layouts = mutableMapOf<String, SwipeRevealLayout>()

        fun bind(layout: SwipeRevealLayout, key: String) {
            // A recycled row drops the key it was bound to before.
            layouts.values.remove(layout)
            layouts[key] = layout
            // This replaces the listener a recycled layout had before, so swipes no longer update
            // its old key.
            layout.onStateChange = { opened -> if (opened) openKeys += key else openKeys -= key }
            if (key in openKeys) layout.open(false) else layout.close(false)
        }

        /**
         * Marks the key closed even when its row is not on screen. Its row is closed with
         * animation if one is bound.
         */
        fun closeLayout(key: String) {
            openKeys -= key
            layouts[key]?.close(true)
        }
    }
}
