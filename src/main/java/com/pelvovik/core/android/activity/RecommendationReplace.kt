/*
 * Save callback for an edited recommendation; it holds the opened item and calls replaceItem with
 * the new value first and the old one second.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

internal class RecommendationReplace(private val aia: AddItemsActivity<Event.Details.Recommendation>, private val oldItem: Event.Details.Recommendation) : (Event.Details.Recommendation) -> Unit {
    override fun invoke(nuu: Event.Details.Recommendation) {
        aia.replaceItem(nuu, oldItem)
    }
}
