/*
 * Save callback that sets the event's followupEvents to the first list, copying each item with
 * parentEventId set to the event's general id (null when general is missing), then stores the
 * result.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

class FollowUpIncidentsSave(
    private val activity: EventActivity,
    private val event: Event
) : (List<Event>, List<Event>) -> Unit {

    override fun invoke(incidents: List<Event>, followups: List<Event>) {
        activity.setEvent(
            event.copy(
                followupEvents = incidents.map { it.copy(parentEventId = event.general?.id) }
            )
        )
    }
}
