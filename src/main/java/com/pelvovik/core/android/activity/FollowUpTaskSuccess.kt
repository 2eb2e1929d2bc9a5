/*
 * Stores the event returned by a follow-up task in the event activity, with no message.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

class FollowUpTaskSuccess(
    private val activity: EventActivity
) : (Event) -> Unit {

    override fun invoke(event: Event) {
        activity.setEvent(event)
    }
}
