/*
 * Shows a failed rejection's localized error message in the event activity's snack bar.
 */
package com.pelvovik.core.android.activity

class RejectEventError(
    private val activity: EventActivity
) : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        activity.showSnackBar(e.localizedMessage)
    }
}
