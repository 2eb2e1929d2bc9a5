/*
 * Opens the completed-event image dialog from the report activity, so that closing the dialog also
 * finishes that activity.
 */
package com.pelvovik.core.android.activity

internal class ShowCompletedImageDialog(val activity: IncidentReportLiteActivity) : () -> Unit {

    override fun invoke() {
        ImageDialogActivity.forCompletedEvent().apply {
            closeAction = ImageDialogCloseAction(activity)
        }.startFrom(activity)
    }
}
