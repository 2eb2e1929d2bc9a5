package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

class ReportersUpdate(
    private val activity: IncidentReportActivity,
    private val builder: EditListActivity.Builder<Event.Details.Sources.Reporter>
) : () -> Unit {

    override fun invoke() {
        val details = activity.event.details

        val sources = details?.sources ?: Event.Details.Sources()
        val updatedSources = sources.copy(reporters = builder.list)
        // If details is null the event keeps null details and the new reporters are not stored;
        // the default Sources is used only when details exist.
        activity.event = activity.event
            .copy(details = activity.event.details?.copy(sources = updatedSources))
    }
}
