/*
 * Handles the result of aborting an emergency: on success it shows a confirmation and refreshes
 * the distress list, and on error it shows the error.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.R
import com.pelvovik.core.android.util.typeclasses.Result
import okhttp3.ResponseBody

internal class DistressAbortResultHandler(private val fragment: HomeFragment) : (Result<ResponseBody>) -> Unit {
    override fun invoke(result: Result<ResponseBody>) {
        result
                .onSuccess {
                    // Fragment.getString needs the fragment to be attached to a context.
                    fragment.getString(R.string.emergency_aborted_label)
                            .also(fragment::showSnackBar)

                    fragment.distressManager.refreshDistresses()
                }
        result.onError(fragment::showSnackBar)
    }

}
