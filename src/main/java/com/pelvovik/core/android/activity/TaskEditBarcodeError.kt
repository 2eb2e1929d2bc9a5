/*
 * Scan error callback that shows the throwable's localized message in a snackbar.
 */
package com.pelvovik.core.android.activity

class TaskEditBarcodeError(private val activity: TaskEditActivity) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) = activity.showSnackBar(it.localizedMessage)
}
