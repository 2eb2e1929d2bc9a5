package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

class MediaItemsUpdate(
    private val activity: IncidentReportActivity
) : (List<Event.Details.MediaItem>, List<Event.Details.MediaItem>) -> Unit {

    override fun invoke(
        medias: List<Event.Details.MediaItem>,
        previous: List<Event.Details.MediaItem>
    ) {
        // Replaces the whole media list with medias; with null details a new one is created to
        // hold it.
        activity.event = activity.event
            .copy(details = (activity.event.details ?: Event.Details()).copy(media = medias))
    }
}
