/*
 * Starts the editor on an existing recommendation; RecommendationReplace keeps that old item, so a
 * save can pass it with the new value to replaceItem.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

internal object RecommendationEdit : (Event.Details.Recommendation, AddItemsActivity<Event.Details.Recommendation>) -> Unit {
    override fun invoke(oldItem: Event.Details.Recommendation, aia: AddItemsActivity<Event.Details.Recommendation>) {
        EditItemActivity.forRecommendation(oldItem)
                .apply { onSave = RecommendationReplace(aia, oldItem) }
                .startFrom(aia)
    }
}
