/*
 * Runs once the current shift has been fetched for ending it. The fetched shift is the base, the
 * activities passed in are added to it, and the merged copy is submitted through the activity's
 * attendanceManager.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Shift
import com.pelvovik.core.android.model.entity.ShiftActivity
import com.pelvovik.core.android.model.entity.sortByTime
import com.pelvovik.core.android.util.typeclasses.Result
import com.pelvovik.core.android.util.typeclasses.subscribeOnce

/**
 * Callback for a shift fetch: merges newActivities into the fetched shift and submits it. The
 * submit result goes to LeftButtonShiftResultHandler.
 */
internal class EndShiftHandler(
    private val activity: AttendanceTrackingActivity,
    private val newActivities: List<ShiftActivity>,
    private val userId: String?
) : (Result<Shift>) -> Unit {
    override fun invoke(result: Result<Shift>) {
        // A null activity list on the fetched shift counts as empty, so the new activities are
        // still submitted. The merged list is re-sorted by time and stamped with userId.
        result.onSuccess { shift ->
            activity.attendanceManager.submitShift(
                shift.copy(
                    activities = newActivities.plus(
                        shift.activities ?: emptyList()
                    ).sortByTime(),
                    userId = userId
                )
            ).subscribeOnce(LeftButtonShiftResultHandler(activity))
        }
        result.onError {
            // A failed fetch only shows a snackbar; nothing is submitted and no button state is
            // changed here.
            activity.showSnackBar(activity.getString(R.string.unable_to_fetch_shift))
        }
    }
}
