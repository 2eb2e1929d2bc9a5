/*
 * Save callback that swaps the edited company in for the company the editor was opened with. The
 * new item comes first and the old one second.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

internal class AddItemsCompanyReplace(
    private val aia: AddItemsActivity<Event.Details.Company>,
    private val oldItem: Event.Details.Company
) : Function1<Event.Details.Company, Unit> {
    override fun invoke(nuu: Event.Details.Company) {
        aia.replaceItem(nuu, oldItem)
    }
}
