/*
 * Discard-dialog action that releases audio, finishes the built child activity and then closes the
 * incident report screen, leaving the active event untouched.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.dialogs.DialogDiscardOrSave

internal class DiscardAction(val activity: IncidentReportLiteActivity) : (DialogDiscardOrSave) -> Unit {

    override fun invoke(dialog: DialogDiscardOrSave) {
        activity.audioFragment.releaseMedia()
        activity.finishActivity(BuiltActivity.BUILT_ACTIVITY)
        activity.finish()
    }
}
