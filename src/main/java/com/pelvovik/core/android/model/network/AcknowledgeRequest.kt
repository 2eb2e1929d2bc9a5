/*
 * Request body for acknowledging an asset handover; acceptCondition defaults to true.
 */
package com.pelvovik.core.android.model.network

data class AcknowledgeRequest (
    val acceptCondition: Boolean? = true
)
