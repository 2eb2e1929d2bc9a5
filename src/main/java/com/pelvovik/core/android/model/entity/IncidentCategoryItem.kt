package com.pelvovik.core.android.model.entity

/**
 * IncidentCategoryItem defines an item under the Incident
 * Category
 *
 * @property category category id
 * @property type type id
 * @property icon item's icon
 */
data class IncidentCategoryItem(
    val category: Int,
    val type: Int,
    val icon: Int
)
