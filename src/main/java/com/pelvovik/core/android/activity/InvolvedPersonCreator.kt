/*
 * Opens the involved-person editor on a blank person, and saving appends the result to this
 * activity's list.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event.Details.InvolvedPerson

internal object InvolvedPersonCreator : (AddItemsActivity<InvolvedPerson>, List<InvolvedPerson>) -> Unit {

    override fun invoke(aia: AddItemsActivity<InvolvedPerson>, items: List<InvolvedPerson>) {
        EditItemActivity.forInvolvedPerson(InvolvedPerson()).apply {
            onSave = InvolvedPersonAddHandler(aia)
        }.startFrom(aia)
    }

}
