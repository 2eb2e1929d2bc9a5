package com.pelvovik.core.android.model.entity

/**
 * Every field is nullable; archived and popularity default to false and zero, not null.
 */
data class Place(
    /**
     * True if and only if this place has been archived.
     */
    val archived: Boolean? = false,

    val id: String? = null,
    val location: Location? = null,
    val name: String? = null,

    val popularity: Int? = 0
)
