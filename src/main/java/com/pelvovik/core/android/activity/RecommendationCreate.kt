/*
 * Starts the editor on a Recommendation built with default values and sets RecommendationAdd as
 * onSave, so a saved result is added to the activity.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

internal object RecommendationCreate : (AddItemsActivity<Event.Details.Recommendation>, List<Event.Details.Recommendation>) -> Unit {
    override fun invoke(aia: AddItemsActivity<Event.Details.Recommendation>, items: List<Event.Details.Recommendation>) {
        EditItemActivity.forRecommendation(Event.Details.Recommendation())
                .apply { onSave = RecommendationAdd(aia) }
                .startFrom(aia)
    }
}
