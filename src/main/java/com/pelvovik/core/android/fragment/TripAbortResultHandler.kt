/*
 * Splits a trip abort result so that success goes to TripAbortSuccessHandler and errors go to
 * TripAbortErrorHandler, both using the same fragment.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.util.typeclasses.Result
import okhttp3.ResponseBody

internal class TripAbortResultHandler(
        private val fragment: HomeFragment) : (Result<ResponseBody>) -> Unit {
    override fun invoke(it: Result<ResponseBody>) {
        it.onSuccess(TripAbortSuccessHandler(fragment))
        it.onError(TripAbortErrorHandler(fragment))
    }
}
