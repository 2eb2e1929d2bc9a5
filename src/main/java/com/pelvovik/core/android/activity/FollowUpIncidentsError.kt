/*
 * Follow-up incident failure handler: it ignores the throwable and reuses the
 * could-not-fetch-event-details label for its snack bar.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.R

class FollowUpIncidentsError(
    private val activity: EventActivity
) : (Throwable) -> Unit {

    override fun invoke(it: Throwable) {
        activity.showSnackBar(activity.getString(R.string.label_could_not_fetch_event_details))
    }
}
