/*
 * Names the giver and receiver of an asset handover, and state defaults to RETURNING unless the
 * caller sets it.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.Asset
import com.pelvovik.core.android.model.entity.User

data class HandoverRequest(val giver: User? = null,
                           val receiver: User? = null,
                           val state: Asset.Status? = Asset.Status.RETURNING)
