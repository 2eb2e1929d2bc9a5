/*
 * Shows the error from a distress call to the user as a snack bar.
 */
package com.pelvovik.core.android.fragment

internal class DistressErrorHandler(
    private val fragment: HomeFragment) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) = fragment.showSnackBar(e)
}
