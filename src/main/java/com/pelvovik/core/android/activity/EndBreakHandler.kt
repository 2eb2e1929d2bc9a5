/*
 * Callback for the shift fetched when a break ends. It merges newActivities into that shift and
 * submits it. On success it reloads the paged list from page one, and on failure it re-enables
 * rightButton.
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
 * Handles the fetch and submit result in the same way as StartBreakHandler.
 */
internal class EndBreakHandler(
    private val activity: AttendanceTrackingActivity,
    private val newActivities: List<ShiftActivity>,
    private val userId: String?
) : (Result<Shift>) -> Unit {
    override fun invoke(result: Result<Shift>) {
        // The new activities and the fetched ones (none if null) are joined and sorted by time,
        // and the shift is stamped with userId. For example, one new entry plus two fetched gives
        // three, in time order.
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
                    // A successful submit reloads the paged list from the first page.
                    activity.pagedLoader.requestFirstPage()
                }
                submit.onError {
                    // The view change is posted to the UI thread because the callback thread is
                    // not fixed here.
                    activity.runOnUiThread {
                        // The button is enabled again so another attempt can be made.
                        activity.findViewById<Button>(R.id.rightButton).isEnabled = true
                    }
                }
            }
        }
        // A failed fetch only shows a snackbar. No submit is attempted and rightButton is not
        // re-enabled.
        result.onError {
            activity.showSnackBar(activity.getString(R.string.unable_to_fetch_shift))
        }
    }
}
