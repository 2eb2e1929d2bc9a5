/*
 * Replaces the event's location list with the given one, storing the new copy on the activity.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Location

internal class LocationsChanged(private val activity: IncidentReportActivity) : Function1<List<Location>, Unit> {
    override fun invoke(it: List<Location>) {
        activity.event = activity.event.copy(locations = it)
    }
}
