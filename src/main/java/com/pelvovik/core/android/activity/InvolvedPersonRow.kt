/*
 * Fills one list row for an involved person: the text view gets the item's multiline display text,
 * and the delete button calls deleteItem for that item.
 */
package com.pelvovik.core.android.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.GenericListAdapter
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.extensions.displayMultiline

internal object InvolvedPersonRow : (Event.Details.InvolvedPerson, View, GenericListAdapter<Event.Details.InvolvedPerson>, AddItemsActivity<Event.Details.InvolvedPerson>) -> View {
    override fun invoke(item: Event.Details.InvolvedPerson, view: View, adapter: GenericListAdapter<Event.Details.InvolvedPerson>, aia: AddItemsActivity<Event.Details.InvolvedPerson>): View {
        // Inside with, findViewById searches the passed row view, so these ids must exist in that
        // row's layout.
        with(view) {
            findViewById<TextView>(R.id.textView).text = item.displayMultiline(view.context)
            findViewById<ImageView>(R.id.deleteButton).setOnClickListener { aia.deleteItem(item) }
        }
        return view
    }
}
