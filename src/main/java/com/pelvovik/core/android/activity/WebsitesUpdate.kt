package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

class WebsitesUpdate(
    private val activity: IncidentReportActivity
) : (List<Event.Details.Sources.Website>, List<Event.Details.Sources.Website>) -> Unit {

    /**
     * The previous list is taken only to fit the two-list callback shape; only the new list is
     * written.
     */
    override fun invoke(
        list: List<Event.Details.Sources.Website>,
        previous: List<Event.Details.Sources.Website>
    ) {
        val sources = activity.event.details?.sources ?: Event.Details.Sources()
        val updatedSources = sources.copy(websites = list)
        // With null details nothing is stored and details stays null; empty Sources is the base
        // only when details exist.
        activity.event = activity.event
            .copy(details = activity.event.details?.copy(sources = updatedSources))
    }
}
