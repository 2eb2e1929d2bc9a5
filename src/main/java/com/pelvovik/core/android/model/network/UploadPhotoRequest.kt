/*
 * Request body that carries a photo as a Base64 string.
 */
package com.pelvovik.core.android.model.network

data class UploadPhotoRequest(
        val photoBase64: String? = null
)
