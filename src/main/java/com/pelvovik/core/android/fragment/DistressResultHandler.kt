/*
 * Ends the progress that DistressAcceptHandler started, then passes a success to
 * DistressAssignedHandler and an error to DistressErrorHandler.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.dialogs.DialogDistressRequest
import com.pelvovik.core.android.model.entity.Distress
import com.pelvovik.core.android.util.typeclasses.Result

internal class DistressResultHandler(
    private val request: DialogDistressRequest,
    private val fragment: HomeFragment
) : (Result<Distress>) -> Unit {
    override fun invoke(result: Result<Distress>) {
        // Progress is hidden first, whatever the outcome.
        request.showProgress(false)
        result.onSuccess(DistressAssignedHandler(fragment, request))
        result.onError(DistressErrorHandler(fragment))
    }
}
