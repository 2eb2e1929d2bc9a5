package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

class WhereDescriptionUpdate(
    private val activity: IncidentReportActivity
) : (String) -> Event {
    override fun invoke(it: String): Event {
        val descriptions = activity.event.general?.descriptions
            ?: Event.General.Descriptions()
        val updatedDescriptions = descriptions
            .copy(whereHappened = it)
        val updatedGeneral = activity.event.general
            ?.copy(descriptions = updatedDescriptions)
            ?: Event.General(descriptions = updatedDescriptions)
        // Returns the new event without assigning it, so the caller must store it; with a null
        // general a new one is created to hold the where-happened text.
        return activity.event.copy(general = updatedGeneral)
    }
}
