/*
 * Save callback for an edited website; it holds the opened item and calls replaceItem with the new
 * value first and the old one second.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

internal class WebsiteReplace(private val aia: AddItemsActivity<Event.Details.Sources.Website>, private val oldItem: Event.Details.Sources.Website) : (Event.Details.Sources.Website) -> Unit {
    override fun invoke(nuu: Event.Details.Sources.Website) {
        aia.replaceItem(nuu, oldItem)
    }
}
