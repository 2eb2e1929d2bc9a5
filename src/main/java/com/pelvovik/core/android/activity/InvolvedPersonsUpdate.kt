package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

class InvolvedPersonsUpdate(
    private val activity: IncidentReportActivity
) : (List<Event.Details.InvolvedPerson>, List<Event.Details.InvolvedPerson>) -> Unit {

    override fun invoke(
        list: List<Event.Details.InvolvedPerson>,
        previous: List<Event.Details.InvolvedPerson>
    ) {
        // Replaces the whole list with the callback's list; with null details a new one is created
        // to hold it.
        activity.event = activity.event
            .copy(details = (activity.event.details ?: Event.Details()).copy(involvedPeople = list))
    }
}
