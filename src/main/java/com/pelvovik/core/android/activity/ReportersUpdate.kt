/*
 * Copies the builder's current reporter list into the event's sources and stores the result on the
 * activity, keeping the other source fields; the builder must hold the final list when this runs.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

class ReportersUpdate(
    private val activity: IncidentReportActivity,
    private val builder: EditListActivity.Builder<Event.Details.Sources.Reporter>
) : () -> Unit {

    override fun invoke() {
        val details = activity.event.details

        // Missing sources start from defaults, so only reporters is set.
        val sources = details?.sources ?: Event.Details.Sources()
        val updatedSources = sources.copy(reporters = builder.list)
        // With null details a new one is created to hold the sources.
        activity.event = activity.event
            .copy(details = (activity.event.details ?: Event.Details()).copy(sources = updatedSources))
    }
}
