/*
 * Download failure handler: it ignores the throwable and shows a fixed could-not-download snack
 * bar label.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.R

class DownloadError(
    private val activity: EventActivity
) : (Throwable) -> Unit {

    override fun invoke(it: Throwable) {
        activity.showSnackBar(activity.getString(R.string.could_not_download_label))
    }
}
