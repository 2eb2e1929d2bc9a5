/*
 * Carries a new Distress.Status for a request body, together with two required Point values,
 * location and point.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.Distress
import com.pelvovik.core.android.model.entity.Point

data class DistressStatusRequest(val location: Point,
                                 val point: Point,
                                 val status: Distress.Status)
