/*
 * Gives a follow-up task result two handlers: a success handler that stores the event and an error
 * handler that shows its message.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.util.typeclasses.Result

class FollowUpTaskResult(
    private val activity: EventActivity
) : (Result<Event>) -> Unit {

    override fun invoke(it: Result<Event>) {
        it.onSuccess(FollowUpTaskSuccess(activity))
        it.onError(FollowUpTaskError(activity))
    }
}
