/*
 * Shows the error from a failed patrol request as a snack bar.
 */
package com.pelvovik.core.android.fragment

internal class PatrolAssignErrorHandler(
        private val fragment: HomeFragment) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) = fragment.showSnackBar(throwable)
}
