package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

class IncidentsUpdate(
    private val activity: IncidentReportActivity
) : (List<Event>, List<Event>) -> Unit {
    /**
     * Every incident's parent id is overwritten, and a null general id gives each incident a null one;
     * previous is not consulted.
     */
    override fun invoke(incidents: List<Event>, previous: List<Event>) {
        // Each incident is tagged with the id of the event being edited
        activity.event = activity.event.copy(followupEvents = incidents.map { incident ->
            incident.copy(parentEventId = activity.event.general?.id)
        })
    }
}
