/*
 * Records a QR code, a time and the user's point, all of them optional.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.Point

import java.util.Date

data class StartPatrolLocation(
    val qrCode: String? = null,
    val timestamp: Date? = null,
    val userPoint: Point? = null
)
