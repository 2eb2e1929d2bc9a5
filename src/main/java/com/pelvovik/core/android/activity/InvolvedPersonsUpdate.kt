package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

class InvolvedPersonsUpdate(
    private val activity: IncidentReportActivity
) : (List<Event.Details.InvolvedPerson>, List<Event.Details.InvolvedPerson>) -> Unit {

    override fun invoke(
        list: List<Event.Details.InvolvedPerson>,
        previous: List<Event.Details.InvolvedPerson>
    ) {
        // Replaces the whole list with the callback's list; when details is null nothing is stored
        // and details stays null.
        activity.event = activity.event
            .copy(details = activity.event.details?.copy(involvedPeople = list))
    }
}
