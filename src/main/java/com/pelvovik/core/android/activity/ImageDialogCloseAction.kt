/*
 * Closing the image dialog also finishes the incident report activity behind it.
 */
package com.pelvovik.core.android.activity

internal class ImageDialogCloseAction(val activity: IncidentReportLiteActivity) : (ImageDialogActivity) -> Unit {

    override fun invoke(dialog: ImageDialogActivity) {
        dialog.finish()
        activity.finish()
    }
}
