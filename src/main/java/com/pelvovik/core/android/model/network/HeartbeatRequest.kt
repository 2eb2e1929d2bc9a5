/*
 * Builds a heartbeat body in which app, version and timestamp are required, while assetId may be
 * left null.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.App

import java.util.Date

data class HeartbeatRequest(val app: App,
                            val appVersion: String,
                            val timestamp: Date,
                            val assetId: String? = null)
