/*
 * Stores a successfully fetched event in the event activity; no message is shown.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event

class FetchEventSuccess(
    private val activity: EventActivity
) : (Event) -> Unit {

    override fun invoke(event: Event) {
        activity.setEvent(event)
    }
}
