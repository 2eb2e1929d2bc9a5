/*
 * Turns a severity rating into its display text by resolving the rating's string resource through
 * the activity.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.extensions.stringResource

internal class SeverityRatingLabel(private val activity: IncidentReportActivity) :
    Function1<Event.General.SeverityRating, String> {
    override fun invoke(it: Event.General.SeverityRating) = activity.getString(it.stringResource())
}
