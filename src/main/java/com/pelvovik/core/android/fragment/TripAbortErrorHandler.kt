/*
 * Shows the error from a failed trip abort as a snack bar.
 */
package com.pelvovik.core.android.fragment

internal class TripAbortErrorHandler(
        private val fragment: HomeFragment) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) = fragment.showSnackBar(throwable)
}
