/*
 * After a distribution change succeeds, stores the returned event in the activity, then shows the
 * distribution-changed label.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Event

class DistributionChangedSuccess(
    private val activity: EventActivity
) : (Event) -> Unit {

    override fun invoke(event: Event) {
        activity.setEvent(event)
        activity.showSnackBar(activity.getString(R.string.event_distribution_changed_label))
    }
}
