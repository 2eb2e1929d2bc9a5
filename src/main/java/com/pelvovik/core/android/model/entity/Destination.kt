/*
 * Holds a destination's id and the id, name, type and category of its asset, every field optional
 * and null by default.
 */
package com.pelvovik.core.android.model.entity

data class Destination(
        val id: String? = null,
        val assetId: String? = null,
        val assetName: String? = null,
        val assetType: String? = null,
        val assetTypeId: String? = null,
        val category: String? = null
)
