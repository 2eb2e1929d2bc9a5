/*
 * Holds a purpose record whose four fields are all nullable and default to null.
 */
package com.pelvovik.core.android.model.entity

data class Purpose(
    val id: String? = null,
    val description: String? = null,
    val firstName: String? = null,
    val lastName: String? = null
)
