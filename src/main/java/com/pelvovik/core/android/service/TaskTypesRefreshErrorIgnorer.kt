/*
 * Error callback for refreshing task types; drops the error, leaving current types.
 */
package com.pelvovik.core.android.service

internal object TaskTypesRefreshErrorIgnorer : Function1<Throwable, Unit> {

    override fun invoke(it: Throwable) {
        // Ignore error
    }

}
