/*
 * After a rejection succeeds, stores the returned event in the activity, then shows the rejected
 * label.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Event

class RejectEventSuccess(
    private val activity: EventActivity
) : (Event) -> Unit {

    override fun invoke(event: Event) {
        activity.setEvent(event)
        activity.showSnackBar(activity.getString(R.string.label_event_rejected))
    }
}
