package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

class RecommendationsUpdate(
    private val activity: IncidentReportActivity
) : (
    List<Event.Details.Recommendation>,
    List<Event.Details.Recommendation>
) -> Unit {
    override fun invoke(
        list: List<Event.Details.Recommendation>,
        previous: List<Event.Details.Recommendation>
    ) {
        // Replaces the whole recommendation list with the new one; when details is null nothing is
        // stored and details stays null.
        activity.event = activity.event
            .copy(details = activity.event.details?.copy(recommendations = list))
    }

}
