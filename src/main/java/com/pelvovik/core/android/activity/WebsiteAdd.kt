/*
 * Save callback for a new website source: the value the editor hands back goes to the activity's
 * addItem.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

internal class WebsiteAdd(private val aia: AddItemsActivity<Event.Details.Sources.Website>) : (Event.Details.Sources.Website) -> Unit {
    override fun invoke(nuu: Event.Details.Sources.Website) {
        aia.addItem(nuu)
    }
}
