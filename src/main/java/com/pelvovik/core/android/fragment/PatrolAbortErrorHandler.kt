/*
 * Shows the error from a failed patrol abort as a snack bar.
 */
package com.pelvovik.core.android.fragment

internal class PatrolAbortErrorHandler(
        private val fragment: HomeFragment) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) = fragment.showSnackBar(throwable)
}
