/*
 * Splits the result of sending a patrol request to a user: success goes with that user to
 * PatrolAssignSuccessHandler, and errors go to PatrolAssignErrorHandler.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.util.typeclasses.Result
import okhttp3.ResponseBody

internal class PatrolAssignResultHandler(
        private val user: User,
        private val fragment: HomeFragment) : (Result<ResponseBody>) -> Unit {

    override fun invoke(it: Result<ResponseBody>) {
        it.onSuccess(PatrolAssignSuccessHandler(user, fragment))
        it.onError(PatrolAssignErrorHandler(fragment))
    }
}
