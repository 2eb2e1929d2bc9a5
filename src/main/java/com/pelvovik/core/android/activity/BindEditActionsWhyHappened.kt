/*
 * Callback for the why-happened editor. It copies the event's general section with the new
 * whyHappened text in its descriptions, then stores the copied event back on the activity.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

/**
 * Writes the edited text into the why-happened description and publishes it by replacing the
 * whole event with a copy.
 */
internal class BindEditActionsWhyHappened(val activity: IncidentReportLiteActivity) : (String) -> Unit {
    override fun invoke(text: String) {

        val general = activity.event.general
        // An existing general without descriptions starts from a default Descriptions.
        val descriptions = general?.descriptions ?: Event.General.Descriptions()
        val newDescriptions = descriptions.copy(whyHappened = text)
        val newGeneral = general?.copy(descriptions = newDescriptions)

        // Only this reassignment changes the event; the copies above do not change the old one.
        activity.event = activity.event.copy(general = newGeneral)
    }
}
