/*
 * After an assignment succeeds, stores the returned event and shows the assigned-to label,
 * formatted with the name given at construction.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Event

class ReallyAssignSuccess(
    private val activity: EventActivity,
    private val name: String
) : (Event) -> Unit {

    override fun invoke(event: Event) {
        activity.setEvent(event)
        activity.showSnackBar(activity.getString(R.string.event_assigned_to_label, name))
    }
}
