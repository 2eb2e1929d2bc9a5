/*
 * Error callback for refreshing tasks; drops the error, leaving current tasks unchanged.
 */
package com.pelvovik.core.android.service

internal object TasksRefreshErrorIgnorer : Function1<Throwable, Unit> {

    override fun invoke(it: Throwable) {
        // Ignore error
    }

}
