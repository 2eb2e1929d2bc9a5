/*
 * Starts adding a company. It opens the item editor on a new empty company, and the saved result
 * is appended to the list.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

internal object AddItemsCompanyCreate :
    Function2<AddItemsActivity<Event.Details.Company>, List<Event.Details.Company>, Unit> {

    override operator fun invoke(
        aia: AddItemsActivity<Event.Details.Company>,
        items: List<Event.Details.Company>
    ) {
        EditItemActivity.forCompany(Event.Details.Company())
            .apply {
                onSave = AddItemsCompanySave(aia)
            }
            .startFrom(aia)
    }
}
