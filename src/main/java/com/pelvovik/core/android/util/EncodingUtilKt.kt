/*
 * Converts byte arrays to text with Android's Base64, optionally prefixed with a data-URI header
 * for JPEG images or MPEG audio, and decodes such text back to bytes.
 */
package com.pelvovik.core.android.util

import android.util.Base64

const val ENCODING_HEADER_IMAGE = "data:image/jpeg;base64,"
const val ENCODING_HEADER_AUDIO = "data:audio/mpeg;base64,"
const val ENCODING = Base64.DEFAULT


fun ByteArray.encodeToBase64String(header: String? = null): String {
    val headerString = header ?: ""
    return headerString + Base64.encodeToString(this, ENCODING)
}

fun ByteArray.encodeImageToBase64String(withHeader: Boolean = true): String {
    return this.encodeToBase64String(if (withHeader) ENCODING_HEADER_IMAGE else null)
}

fun ByteArray.encodeAudioToBase64String(withHeader: Boolean = true): String {
    return this.encodeToBase64String(if (withHeader) ENCODING_HEADER_AUDIO else null)
}

fun String.base64ToByteArray(): ByteArray {
    // Text before the first comma, such as a data-URI header, is dropped before decoding.
    return Base64.decode(if (this.contains(",")) this.split(",")[1] else this, ENCODING)
}
