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
        // Replaces the whole recommendation list with the new one; with null details a new one is
        // created to hold it.
        activity.event = activity.event
            .copy(details = (activity.event.details ?: Event.Details()).copy(recommendations = list))
    }

}
