/*
 * Carries two required points and a trip status, and none of them may be null.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.model.entity.Trip

data class StatusRequest(val point: Point, val location: Point, val status: Trip.Status)
