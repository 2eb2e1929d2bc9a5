/*
 * Accepts a distress: shows progress on the request dialog, calls the distress manager with the
 * distress ID, and hands the outcome to a DistressResultHandler.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.dialogs.DialogDistressRequest
import com.pelvovik.core.android.model.entity.Distress
import com.pelvovik.core.android.service.DistressManager
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI

internal class DistressAcceptHandler(
    private val distress: Distress,
    private val request: DialogDistressRequest,
    private val fragment: HomeFragment
) : (DialogDistressRequest) -> Unit {
    override fun invoke(it: DialogDistressRequest) {
        // A distress without an ID throws here, before progress is shown or any call is made.
        val id = distress.id ?: throw Exception("Distress with no ID.")
        request.showProgress(true)
        DistressManager.getInstance().acceptDistress(id)
            .subscribeOnceUI(DistressResultHandler(request, fragment))
    }
}
