/*
 * Starts the editor on a Website built with default values, with WebsiteAdd as onSave, so the
 * saved result is handed to the activity's addItem.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

internal object WebsiteCreate : (AddItemsActivity<Event.Details.Sources.Website>, List<Event.Details.Sources.Website>) -> Unit {
    override fun invoke(aia: AddItemsActivity<Event.Details.Sources.Website>, items: List<Event.Details.Sources.Website>) {
        EditItemActivity.forWebsite(Event.Details.Sources.Website())
                .apply { onSave = WebsiteAdd(aia) }
                .startFrom(aia)
    }
}
