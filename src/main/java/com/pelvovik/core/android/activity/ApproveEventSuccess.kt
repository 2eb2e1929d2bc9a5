/*
 * After an approval succeeds, stores the returned event in the activity first, then shows the
 * approved label in a snack bar.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Event

class ApproveEventSuccess(
    private val activity: EventActivity
) : (Event) -> Unit {

    override fun invoke(event: Event) {
        with(activity) {
            setEvent(event)
            showSnackBar(getString(R.string.event_approved_label))
        }
    }
}
