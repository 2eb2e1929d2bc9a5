/*
 * After a successful download, parses the response url and starts an ACTION_VIEW intent, so that
 * the system chooses an app to open it.
 */
package com.pelvovik.core.android.activity

import android.content.Intent
import android.net.Uri

import com.pelvovik.core.android.model.network.DownloadResponse

class TaskActivityDownloadOpener(private val activity: TaskActivity)
    : (DownloadResponse) -> Unit {
    override fun invoke(response: DownloadResponse) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(response.url)))
    }
}
