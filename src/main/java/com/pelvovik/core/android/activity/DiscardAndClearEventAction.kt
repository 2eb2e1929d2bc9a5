/*
 * Discard-dialog action that releases audio, clears the shared EventManager's active event, and
 * then finishes the built child activity and the report screen.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.dialogs.DialogDiscardOrSave
import com.pelvovik.core.android.service.EventManager

internal class DiscardAndClearEventAction(val activity: IncidentReportLiteActivity) : (DialogDiscardOrSave) -> Unit {

    override fun invoke(dialog: DialogDiscardOrSave) {
        activity.audioFragment.releaseMedia()
        EventManager.getInstance().activeEvent = null
        activity.finishActivity(BuiltActivity.BUILT_ACTIVITY)
        activity.finish()
    }
}
