/*
 * Returns, without storing, a copy of the event with the new title.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

class TitleUpdate(
    private val activity: IncidentReportActivity
) : (String) -> Event {
    override fun invoke(it: String): Event {
        // A null general stays null, so the title is dropped.
        val updatedGeneral = activity.event.general?.copy(title = it)
        return activity.event.copy(general = updatedGeneral)
    }
}
