/*
 * Replaces the websites in the event's sources with the edited list and stores the event on the
 * activity; reporters and other source fields are kept, and previous is not read.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

class WebsitesUpdate(
    private val activity: IncidentReportActivity
) : (List<Event.Details.Sources.Website>, List<Event.Details.Sources.Website>) -> Unit {

    override fun invoke(
        list: List<Event.Details.Sources.Website>,
        previous: List<Event.Details.Sources.Website>
    ) {
        // Missing sources start from defaults.
        val sources = activity.event.details?.sources ?: Event.Details.Sources()
        val updatedSources = sources.copy(websites = list)
        // With null details a new one is created to hold the sources.
        activity.event = activity.event
            .copy(details = (activity.event.details ?: Event.Details()).copy(sources = updatedSources))
    }
}
