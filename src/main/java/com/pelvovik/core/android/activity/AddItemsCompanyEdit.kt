/*
 * Opens a tapped company in the item editor. On save, the edited copy replaces that company in the
 * list.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

internal object AddItemsCompanyEdit :
    Function2<Event.Details.Company, AddItemsActivity<Event.Details.Company>, Unit> {

    override operator fun invoke(
        oldItem: Event.Details.Company,
        aia: AddItemsActivity<Event.Details.Company>
    ) {
        EditItemActivity.forCompany(oldItem)
            .apply {
                onSave = AddItemsCompanyReplace(aia, oldItem)
            }
            .startFrom(aia)
    }
}
