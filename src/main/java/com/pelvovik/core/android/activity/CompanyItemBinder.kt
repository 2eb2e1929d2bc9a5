package com.pelvovik.core.android.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.GenericListAdapter
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.extensions.displayMultiline

/**
 * Bind the view for a particular item in conjunction with its data.
 *
 * Assign specific data to its text views, image views, etc.
 */
internal object CompanyItemBinder : (
        Event.Details.Company,
        View,
        GenericListAdapter<Event.Details.Company>,
        AddItemsActivity<Event.Details.Company>
) -> View {
    /**
     * Called once per list row with a view that may be recycled, so every field the row shows is
     * set again here rather than assumed from the layout's defaults.
     */
    override fun invoke(
        item: Event.Details.Company,
        view: View,
        adapter: GenericListAdapter<Event.Details.Company>,
        aia: AddItemsActivity<Event.Details.Company>
    ): View {
        view.findViewById<TextView>(R.id.textView).text = item.displayMultiline()
        // The listener captures this item, so a click deletes the company that was bound most
        // recently, not the one the view first showed.
        view.findViewById<ImageView>(R.id.deleteButton).setOnClickListener {
            // Remove the company from the list when the delete button is clicked.
            aia.deleteItem(item)
        }
        // The same view instance is returned; no new view is inflated here.
        return view
    }
}
