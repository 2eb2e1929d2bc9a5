/*
 * Fills one list row for a website source with its multiline display text, a rating bar fed the
 * item's credibility, and a delete button that calls deleteItem for this item.
 */
package com.pelvovik.core.android.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.GenericListAdapter
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.extensions.displayMultiline
import com.pelvovik.core.android.view.SRRatingBar

internal object WebsiteRow : (Event.Details.Sources.Website, View, GenericListAdapter<Event.Details.Sources.Website>, AddItemsActivity<Event.Details.Sources.Website>) -> View {
    override fun invoke(item: Event.Details.Sources.Website, view: View, adapter: GenericListAdapter<Event.Details.Sources.Website>, aia: AddItemsActivity<Event.Details.Sources.Website>): View {
        with(view) {
            findViewById<TextView>(R.id.textView).text = item.displayMultiline(view.context)
            // Unlike the recommendation and involved person rows, this row's layout must also hold
            // R.id.ratingBar as an SRRatingBar.
            findViewById<SRRatingBar>(R.id.ratingBar).setRatingOrGone(item.credibility)
            findViewById<ImageView>(R.id.deleteButton).setOnClickListener { aia.deleteItem(item) }
        }
        return view
    }
}
