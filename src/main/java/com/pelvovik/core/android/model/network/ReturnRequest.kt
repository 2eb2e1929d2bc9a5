/*
 * Holds an id and a name, both nullable, plus an optional asset id.
 */
package com.pelvovik.core.android.model.network

data class ReturnRequest(val id: String?, val name: String?, val assetId: String? = null)
