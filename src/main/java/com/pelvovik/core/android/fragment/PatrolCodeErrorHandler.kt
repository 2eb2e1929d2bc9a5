/*
 * Passes an error from the patrol code call to the fragment's patrolError.
 */
package com.pelvovik.core.android.fragment

internal class PatrolCodeErrorHandler(
    private val fragment: HomeFragment
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) = fragment.patrolError(throwable)
}
