package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

internal class DescriptionChanged(private val activity: IncidentReportActivity) : Function1<String, Event> {
    /**
     * A missing `descriptions` block is replaced by a default one holding only the new text, and
     * a null `general` by a default one that holds them.
     */
    override fun invoke(it: String) = activity.event.copy(
        general = (activity.event.general ?: Event.General()).copy(
            descriptions = activity.event.general?.descriptions
                ?.copy(publicDescription = it)
                ?: Event.General.Descriptions().copy(publicDescription = it)
        )
    )
}
