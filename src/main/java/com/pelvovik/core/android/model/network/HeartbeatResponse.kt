/*
 * Holds a heartbeat reply: an optional action to take and an optional asset.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.Asset

data class HeartbeatResponse(
        val action: Action? = null,
        val asset: Asset? = null
) {

    enum class Action {
        UPDATE,
        UNREGISTER
    }
}
