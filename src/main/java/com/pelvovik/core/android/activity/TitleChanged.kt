/*
 * Returns a copy of the event with the new title, without assigning it to the activity.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

internal class TitleChanged(private val activity: IncidentReportActivity) : Function1<String, Event> {
    override fun invoke(it: String) = activity.event.copy(general = activity.event.general?.copy(title = it))
}
