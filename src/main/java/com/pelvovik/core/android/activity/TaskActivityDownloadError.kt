/*
 * Download failure handler that discards the throwable and shows a fixed, localized
 * could-not-download message in a snackbar.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.R

class TaskActivityDownloadError(private val activity: TaskActivity)
    : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        activity.showSnackBar(activity.getString(R.string.could_not_download_label))
    }
}
