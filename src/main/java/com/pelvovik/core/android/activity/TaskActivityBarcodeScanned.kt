/*
 * Passes each scanned barcode string unchanged to the task screen's onScanned handler.
 */
package com.pelvovik.core.android.activity

class TaskActivityBarcodeScanned (private val activity: TaskActivity) : (String) -> Unit {
    override fun invoke(barCode: String) {
        activity.onScanned(barCode)
    }
}
