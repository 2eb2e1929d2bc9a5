/*
 * Holds the optional url returned by both PDF download endpoints.
 */
package com.pelvovik.core.android.model.network

data class DownloadResponse(
    val url: String? = null
)
