package com.pelvovik.core.android.activity

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.service.EventManager
import java.util.UUID

/**
 * [FollowUpSaver] creates the add callback for follow-up events of [parentEvent].
 *
 * It makes a new event derived from the [parentEvent] the active event and opens the incident
 * report for it. A saved report is linked to the [parentEvent], registered with the
 * [EventManager] and added to the list of the [AddItemsActivity].
 */
@Suppress("FunctionName")
internal fun FollowUpSaver(parentEvent: Event) = { aia: AddItemsActivity<Event>, _: List<Event> ->
    // Set the active event to the newly created event.
    EventManager.getInstance().activeEvent =
        Event(
            details = Event.Details(),
            general = Event.General(
                id = UUID.randomUUID().toString(),
                descriptions = Event.General.Descriptions(
                    publicDescription = parentEvent.general?.descriptions?.publicDescription
                ),
                category = parentEvent.general?.category,
                eventStartTime = parentEvent.general?.eventStartTime,
                eventFinishTime = parentEvent.general?.eventFinishTime,
                type = parentEvent.general?.type,
            ),
            parentEventId = parentEvent.general?.id,
            locations = parentEvent.locations,
            operational = Event.Operational(),
            _forCreation = true
        )
    if (!BaseApplication.instance.appFlags.incidentReportIsSimple) {
        // Start a new activity to add a new event report.
        IncidentReportActivity.Builder().apply {
            // The editor works on the active event just set above, which copies only description,
            // category, times, type and locations from the parent and gets a fresh random id.
            event = EventManager.getInstance().activeEvent
            // The parent id is set again on save because the saved report may not keep the
            // parentEventId of the draft.
            onSave = { newItem ->
                // When a new item is saved, register it with the EventManager.
                EventManager.getInstance().addEvent(newItem.copy(parentEventId = parentEvent.general?.id))
                // Add the newly created event to the list of events.
                aia.addItem(newItem.copy(parentEventId = parentEvent.general?.id))
            }
        }.startFrom(aia)
    } else {
        // Start a new activity to add a new event report.
        IncidentReportLiteActivity.Builder().apply {
            // The lite editor gets the same derived event and save handling; only the app flag
            // decides which screen opens.
            event = EventManager.getInstance().activeEvent
            // A separate copy is made for the manager and for the list, so the two hold different
            // instances.
            onSave = { newItem ->
                // When a new item is saved, register it with the EventManager.
                EventManager.getInstance().addEvent(newItem.copy(parentEventId = parentEvent.general?.id))
                // Add the newly created event to the list of events.
                aia.addItem(newItem.copy(parentEventId = parentEvent.general?.id))
            }
        }.startFrom(aia)
    }
}
