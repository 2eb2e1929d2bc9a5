/*
 * Fetch failure handler: it ignores the throwable and shows the fixed
 * could-not-fetch-event-details label.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.R

class FetchEventError(
    private val activity: EventActivity
) : (Throwable) -> Unit {

    override fun invoke(it: Throwable) {
        activity.showSnackBar(activity.getString(R.string.label_could_not_fetch_event_details))
    }
}
