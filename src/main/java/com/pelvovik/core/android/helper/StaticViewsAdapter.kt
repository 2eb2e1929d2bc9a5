/*
 * Serves a fixed set of views as list rows. Each is inflated once, when the adapter is built, from
 * the given layouts. getView always returns the stored view for its position. Every row reports
 * IGNORE_ITEM_VIEW_TYPE, so the list never recycles them. The companion makes a plain one-line
 * text row for an empty state.
 */
package com.pelvovik.core.android.helper

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.annotation.LayoutRes

/**
 * A list adapter over fixed rows, each inflated once from a layout when the adapter is made, e.g.
 * a search header that AdapterOnAdapter puts above the data rows. The rows are never recycled into
 * other positions. Removing from views removes the row.
 */
class StaticViewsAdapter(activity: Activity, @LayoutRes layoutResIds: IntArray) : BaseAdapter() {

    /**
     * Lets callers list one or more layouts without building an IntArray.
     */
    constructor(activity: Activity, @LayoutRes layoutResId: Int, @LayoutRes vararg moreLayoutResIds: Int) :
            this(activity, intArrayOf(layoutResId, *moreLayoutResIds))

    /**
     * Inflated with a null parent, so the layout_ attributes on each layout's root are not
     * applied.
     */
    val views: MutableList<View> = layoutResIds.map { activity.layoutInflater.inflate(it, null) }.toMutableList()

    override fun getCount() = views.size

    override fun getItem(position: Int): View = views[position]

    override fun getItemId(position: Int) = position.toLong()

    /**
     * convertView is ignored and the stored view is always returned, so each row keeps its own
     * state.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View = views[position]

    override fun getItemViewType(position: Int) = Adapter.IGNORE_ITEM_VIEW_TYPE

    companion object {
        /**
         * A single-line row showing text, for lists that have nothing to show.
         */
        fun noItemsView(inflater: LayoutInflater, text: String, parent: ViewGroup?): View =
            inflater.inflate(android.R.layout.simple_list_item_1, parent, false).apply {
                // simple_list_item_1 holds a single TextView, text1.
                findViewById<TextView>(android.R.id.text1).text = text
            }
    }
}
