/*
 * Handles a fetched shift by merging in new activities and submitting it once, then reloads the
 * first page on success or re-enables the right button on failure.
 */
package com.pelvovik.core.android.activity

import android.widget.Button
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Shift
import com.pelvovik.core.android.model.entity.ShiftActivity
import com.pelvovik.core.android.model.entity.sortByTime
import com.pelvovik.core.android.util.typeclasses.Result
import com.pelvovik.core.android.util.typeclasses.subscribeOnce

/**
 * Implements a function from Result<Shift> to Unit, so an instance can be passed directly as a
 * callback.
 */
internal class StartBreakHandler(
    private val activity: AttendanceTrackingActivity,
    private val newActivities: List<ShiftActivity>,
    private val userId: String?
) : (Result<Shift>) -> Unit {
    override fun invoke(result: Result<Shift>) {
        // A null activity list counts as empty; the combined list is sorted by time, and the shift
        // is stamped with userId, which may be null.
        result.onSuccess { shift ->
            activity.attendanceManager.submitShift(
                shift.copy(
                    activities = newActivities.plus(
                        shift.activities ?: emptyList()
                    ).sortByTime(),
                    userId = userId
                )
            ).subscribeOnce { submit ->
                submit.onSuccess {
                    activity.pagedLoader.requestFirstPage()
                }
                submit.onError {
                    // runOnUiThread makes sure the button is updated on the UI thread.
                    activity.runOnUiThread {
                        activity.findViewById<Button>(R.id.rightButton).isEnabled = true
                    }
                }
            }
        }
        result.onError {
            activity.showSnackBar(activity.getString(R.string.unable_to_fetch_shift))
        }
    }
}
