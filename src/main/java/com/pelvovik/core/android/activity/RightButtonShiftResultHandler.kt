/*
 * Handles the result of a shift request started from the right button: success reloads the list
 * from its first page, failure re-enables the button.
 */
package com.pelvovik.core.android.activity

import android.widget.Button
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Shift
import com.pelvovik.core.android.util.typeclasses.Result

internal class RightButtonShiftResultHandler(private val activity: AttendanceTrackingActivity) :
    (Result<Shift>) -> Unit {
    override fun invoke(result: Result<Shift>) {
        result.onSuccess {
            activity.pagedLoader.requestFirstPage()
        }
        result.onError {
            // Views may only be changed on the UI thread, so the re-enable is posted there.
            activity.runOnUiThread {
                activity.findViewById<Button>(R.id.rightButton).isEnabled =
                    true
            }
        }
    }
}
