package com.pelvovik.core.android.activity

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.service.EventManager

/**
 * [FollowUpReplacer] creates the edit callback for follow-up events of [parentEvent]. It takes an
 * [oldItem] and an [AddItemsActivity] and opens the matching editor; a saved report replaces
 * the [oldItem] in the list.
 *
 * @param parentEvent The parent [Event] the follow-up events are linked to.
 * @return A function that takes an [oldItem] and an [AddItemsActivity].
 */
@Suppress("FunctionName")
internal fun FollowUpReplacer(parentEvent: Event) =
    { oldItem: Event, aia: AddItemsActivity<Event> ->
        // Make the item being edited the active event.
        EventManager.getInstance().activeEvent = oldItem
        if (oldItem.general?.id == null) {
            // An item with no general id opens the generic event screen with an empty first
            // argument instead of an incident report editor, and nothing is replaced in the list
            // when it finishes.
            EventActivity.Builder("", oldItem, false).startFrom(aia)
        } else if (!BaseApplication.instance.appFlags.incidentReportIsSimple) {
            // Start a new activity called IncidentReportActivity.
            // This activity is used to report incidents.
            IncidentReportActivity.Builder().apply {
                // The editor starts from the item being edited, not from a new draft, so its
                // existing id and fields are kept.
                event = EventManager.getInstance().activeEvent
                // Unlike adding, replacing does not call EventManager.addEvent; only the list
                // entry is swapped, linked to the parent again.
                onSave = { newItem ->
                    // Replace the edited item, linked to the parent event.
                    aia.replaceItem(newItem.copy(parentEventId = parentEvent.general?.id), oldItem)
                }
            }.startFrom(aia)
        } else {
            // Start a new activity to edit the event report.
            IncidentReportLiteActivity.Builder().apply {
                // Same replace behaviour as the full editor; the app flag alone picks the lite
                // screen.
                event = EventManager.getInstance().activeEvent
                onSave = { newItem ->
                    // Replace the edited item, linked to the parent event.
                    aia.replaceItem(newItem.copy(parentEventId = parentEvent.general?.id), oldItem)
                }
            }.startFrom(aia)
        }
    }
