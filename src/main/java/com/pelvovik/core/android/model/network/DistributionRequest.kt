/*
 * Wraps an optional distribution setting as the body that changeDistribution sends.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.Event

data class DistributionRequest(val distribution: Event.Publishing.Distribution? = null)
