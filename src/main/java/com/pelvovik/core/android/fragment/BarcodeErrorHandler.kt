/*
 * Sends any barcode scanning error straight to the home fragment's snack bar.
 */
package com.pelvovik.core.android.fragment

internal class BarcodeErrorHandler(private val fragment: HomeFragment) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) = fragment.showSnackBar(error)
}
