/*
 * Shows a failed follow-up task's localized error message in the activity's snack bar.
 */
package com.pelvovik.core.android.activity

class FollowUpTaskError(
    private val activity: EventActivity
) : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        activity.showSnackBar(e.localizedMessage)
    }
}
