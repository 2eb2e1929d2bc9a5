/*
 * When a distress is assigned, stores it as the shared active distress, opens the active-distress
 * screen and closes the request dialog.
 */
package com.pelvovik.core.android.fragment

import android.content.Intent
import com.pelvovik.core.android.activity.DistressActiveActivity
import com.pelvovik.core.android.dialogs.DialogDistressRequest
import com.pelvovik.core.android.model.entity.Distress
import com.pelvovik.core.android.service.DistressManager

internal class DistressAssignedHandler(
        private val fragment: HomeFragment,
        private val request: DialogDistressRequest
) : (Distress) -> Unit {
    override fun invoke(assignedDistress: Distress) = fragment.run {
        // The distress reaches the new screen only through the DistressManager singleton, because
        // the Intent below carries no extras.
        DistressManager.getInstance().activeDistress = assignedDistress
        startActivity(Intent(activity, DistressActiveActivity::class.java))
        request.close()
    }

}
