/*
 * Shows the localized message of any received throwable as a snackbar on the task screen.
 */
package com.pelvovik.core.android.activity

class TaskActivityBarcodeError (private val activity: TaskActivity) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        activity.showSnackBar(throwable.localizedMessage)
    }
}
