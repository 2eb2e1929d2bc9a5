package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

class CompaniesUpdate(
    private val activity: IncidentReportActivity
) : (List<Event.Details.Company>, List<Event.Details.Company>) -> Unit {

    override fun invoke(
        list: List<Event.Details.Company>,
        previous: List<Event.Details.Company>
    ) {
        // Replaces the whole company list; with null details a new one is created to hold it.
        activity.event = activity.event
            .copy(details = (activity.event.details ?: Event.Details()).copy(involvedCompanies = list))
    }

}
