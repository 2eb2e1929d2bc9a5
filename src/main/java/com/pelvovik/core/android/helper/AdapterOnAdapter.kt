/*
 * Joins two list adapters into one, with the rows of topAdapter first and then the rows of
 * bottomAdapter. Positions, item ids, views and view types are each sent to whichever adapter owns
 * the position. Bottom positions are shifted down by the top count, and bottom view types are
 * shifted up past the top types. A single observer on both adapters passes their change and
 * invalidation events on to the list.
 */
package com.pelvovik.core.android.helper

import android.database.DataSetObserver
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

/**
 * One list adapter showing topAdapter's rows followed by bottomAdapter's, e.g. a static header
 * above the data rows. Positions past the top rows are passed to the bottom adapter shifted down,
 * and a change reported by either adapter is reported on to the list.
 */
class AdapterOnAdapter(val topAdapter: BaseAdapter, private val bottomAdapter: BaseAdapter) : BaseAdapter() {

    /**
     * The same observer is registered on both adapters, so a change in either one refreshes the
     * whole combined list.
     */
    init {
        val observer = object : DataSetObserver() {
            override fun onChanged() = notifyDataSetChanged()
            override fun onInvalidated() = notifyDataSetInvalidated()
        }
        topAdapter.registerDataSetObserver(observer)
        bottomAdapter.registerDataSetObserver(observer)
    }

    override fun getCount() = topAdapter.count + bottomAdapter.count

    /**
     * Example with 2 top rows: position 1 goes to topAdapter as 1, and position 5 goes to
     * bottomAdapter as 3.
     */
    override fun getItem(position: Int): Any? =
        if (position < topAdapter.count) topAdapter.getItem(position)
        else bottomAdapter.getItem(position - topAdapter.count)

    override fun getItemId(position: Int) =
        if (position < topAdapter.count) topAdapter.getItemId(position)
        else bottomAdapter.getItemId(position - topAdapter.count)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
        if (position < topAdapter.count) topAdapter.getView(position, convertView, parent)
        else bottomAdapter.getView(position - topAdapter.count, convertView, parent)

    /**
     * The bottom adapter's view types follow the top adapter's, so a recycled row only goes back to
     * the adapter that made it.
     */
    override fun getViewTypeCount() = topAdapter.viewTypeCount + bottomAdapter.viewTypeCount

    /**
     * Negative types, such as Adapter.IGNORE_ITEM_VIEW_TYPE from StaticViewsAdapter, pass through
     * unshifted so those rows stay out of recycling. Example: a top adapter with 1 view type maps
     * bottom type 0 to 1.
     */
    override fun getItemViewType(position: Int): Int =
        if (position < topAdapter.count) topAdapter.getItemViewType(position)
        else bottomAdapter.getItemViewType(position - topAdapter.count).let { type ->
            if (type < 0) type else type + topAdapter.viewTypeCount
        }
}
