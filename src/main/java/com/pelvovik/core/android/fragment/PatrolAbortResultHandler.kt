/*
 * Splits a patrol abort result so that success goes to PatrolAbortSuccessHandler and errors go to
 * PatrolAbortErrorHandler, both using the same fragment.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.model.entity.Patrol
import com.pelvovik.core.android.util.typeclasses.Result

internal class PatrolAbortResultHandler(
        private val fragment: HomeFragment) : (Result<Patrol>) -> Unit {
    override fun invoke(it: Result<Patrol>) {
        it.onSuccess(PatrolAbortSuccessHandler(fragment))
        it.onError(PatrolAbortErrorHandler(fragment))
    }
}
