/*
 * Save callback that appends a newly created company to the list.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

internal class AddItemsCompanySave(
    private val aia: AddItemsActivity<Event.Details.Company>
) : Function1<Event.Details.Company, Unit> {
    override fun invoke(nuu: Event.Details.Company) {
        aia.addItem(nuu)
    }
}
