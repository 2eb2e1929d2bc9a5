/*
 * Save callback that adds a newly entered involved person to the activity's list.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event.Details.InvolvedPerson

internal class InvolvedPersonAddHandler(private val aia: AddItemsActivity<InvolvedPerson>) : (InvolvedPerson) -> Unit {

    override fun invoke(nuu: InvolvedPerson) {
        aia.addItem(nuu)
    }

}
