/*
 * Starts the editor on an existing website; WebsiteReplace keeps that old item, so a save passes
 * it with the new value to replaceItem.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

internal object WebsiteEdit : (Event.Details.Sources.Website, AddItemsActivity<Event.Details.Sources.Website>) -> Unit {
    override fun invoke(oldItem: Event.Details.Sources.Website, aia: AddItemsActivity<Event.Details.Sources.Website>) {
        EditItemActivity.forWebsite(oldItem)
                .apply { onSave = WebsiteReplace(aia, oldItem) }
                .startFrom(aia)
    }
}
