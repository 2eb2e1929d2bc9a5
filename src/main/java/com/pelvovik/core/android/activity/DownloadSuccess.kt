/*
 * Opens the downloaded response's URL with an ACTION_VIEW intent started from the event activity,
 * so another app can display it.
 */
package com.pelvovik.core.android.activity

import android.content.Intent
import android.net.Uri

import com.pelvovik.core.android.model.network.DownloadResponse

class DownloadSuccess(
    private val activity: EventActivity
) : (DownloadResponse) -> Unit {

    override fun invoke(response: DownloadResponse) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(response.url)))
    }
}
