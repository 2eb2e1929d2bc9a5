/*
 * Fills one list row for a recommendation: the text view shows the item's multiline display text,
 * and the delete button calls deleteItem for this item.
 */
package com.pelvovik.core.android.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.GenericListAdapter
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.extensions.displayMultiline

internal object RecommendationRow : (Event.Details.Recommendation, View, GenericListAdapter<Event.Details.Recommendation>, AddItemsActivity<Event.Details.Recommendation>) -> View {
    override fun invoke(item: Event.Details.Recommendation, view: View, adapter: GenericListAdapter<Event.Details.Recommendation>, aia: AddItemsActivity<Event.Details.Recommendation>): View {
        with(view) {
            findViewById<TextView>(R.id.textView).text = item.displayMultiline(view.context)
            // The listener captures item, so the button deletes the item bound when this row was
            // filled; filling the same view again replaces the listener.
            findViewById<ImageView>(R.id.deleteButton).setOnClickListener { aia.deleteItem(item) }
        }
        return view
    }
}
