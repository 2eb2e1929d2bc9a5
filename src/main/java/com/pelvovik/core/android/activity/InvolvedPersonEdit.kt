/*
 * Opens the item editor on an existing involved person and, when the editor saves, hands the
 * result to a handler bound to that old item.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

internal object InvolvedPersonEdit : (Event.Details.InvolvedPerson, AddItemsActivity<Event.Details.InvolvedPerson>) -> Unit {
    override fun invoke(oldItem: Event.Details.InvolvedPerson, aia: AddItemsActivity<Event.Details.InvolvedPerson>) {
        EditItemActivity.forInvolvedPerson(oldItem)
                .apply { onSave = InvolvedPersonReplaceHandler(aia, oldItem) }
                .startFrom(aia)
    }
}
