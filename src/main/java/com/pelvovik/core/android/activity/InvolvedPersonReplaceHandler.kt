/*
 * Save callback that replaces the captured original involved person with its edited version in the
 * activity's list.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event.Details.InvolvedPerson

internal class InvolvedPersonReplaceHandler(
    private val aia: AddItemsActivity<InvolvedPerson>,
    private val oldItem: InvolvedPerson
) : (InvolvedPerson) -> Unit {

    override fun invoke(nuu: InvolvedPerson) {
        aia.replaceItem(nuu, oldItem)
    }

}
