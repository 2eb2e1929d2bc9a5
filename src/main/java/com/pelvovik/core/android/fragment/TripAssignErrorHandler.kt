/*
 * Shows the error from a failed trip assignment as a snack bar.
 */
package com.pelvovik.core.android.fragment

internal class TripAssignErrorHandler(
        private val fragment: HomeFragment) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) = fragment.showSnackBar(throwable)
}
