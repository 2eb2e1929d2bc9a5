/*
 * Shows a failed assignment's localized error message in the event activity's snack bar.
 */
package com.pelvovik.core.android.activity

class ReallyAssignError(
    private val activity: EventActivity
) : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        activity.showSnackBar(e.localizedMessage)
    }
}
