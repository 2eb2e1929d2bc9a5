/*
 * Save callback for a new recommendation: the value the editor hands back goes to the activity's
 * addItem.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

internal class RecommendationAdd(private val aia: AddItemsActivity<Event.Details.Recommendation>) : (Event.Details.Recommendation) -> Unit {
    override fun invoke(nuu: Event.Details.Recommendation) {
        aia.addItem(nuu)
    }
}
