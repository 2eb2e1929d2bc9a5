/*
 * Stores the loaded event, then opens the add-items screen with its follow-ups (empty when null),
 * and sends the chosen items through FollowUpIncidentsSave.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

class FollowUpIncidentsSuccess(
    private val activity: EventActivity
) : (Event) -> Unit {

    override fun invoke(event: Event) {
        activity.setEvent(event)
        AddItemsActivity
            .forFollowUpEvent(event, event.followupEvents.orEmpty())
            .apply { onSave = FollowUpIncidentsSave(activity, event) }
            .startFrom(activity)
    }
}
