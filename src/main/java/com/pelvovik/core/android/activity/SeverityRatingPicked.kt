/*
 * Stores the severity picked in a pick screen on the event.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

internal class SeverityRatingPicked(private val activity: IncidentReportActivity) :
    Function1<PickItemActivity, Unit> {
    override fun invoke(it: PickItemActivity) {
        // Reads only the first checked item; an empty selection or a non-rating item throws.
        activity.event = activity.event.copy(
            general = activity.event.general
                ?.copy(severityRating = it.checked[0] as Event.General.SeverityRating)
        )
    }
}
