/*
 * Scan success callback that forwards the scanned text to the activity's onScanned.
 */
package com.pelvovik.core.android.activity

class TaskEditBarcodeScanned(private val activity: TaskEditActivity) : (String) -> Unit {
    override fun invoke(it: String) = activity.onScanned(it)
}
