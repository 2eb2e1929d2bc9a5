/*
 * Generic response envelope: the payload in data, with optional paging and sort details in meta.
 */
package com.pelvovik.core.android.model.network

data class APIData<T>(
    val data: T,
    val meta: Meta? = null
) {
    data class Meta(
        val from: Int? = null,
        val count: Int? = null,
        val total: Int? = null,
        val sort: String? = null
    )
}
