/*
 * Splits a trip assignment result: success goes with the assigned user to TripAssignSuccessHandler
 * for its message, and errors go to TripAssignErrorHandler.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.model.entity.Trip
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.util.typeclasses.Result

internal class TripAssignResultHandler(
        private val user: User,
        private val fragment: HomeFragment) : (Result<Trip>) -> Unit {

    override fun invoke(it: Result<Trip>) {
        it.onSuccess(TripAssignSuccessHandler(user, fragment))
        it.onError(TripAssignErrorHandler(fragment))
    }
}
