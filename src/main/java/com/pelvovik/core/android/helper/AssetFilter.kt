/*
 * Holds the statuses, categories and departments chosen for the asset list. count() reports how
 * many of the three are active.
 */
package com.pelvovik.core.android.helper

import com.pelvovik.core.android.model.entity.Asset

/**
 * The asset list's filter; the list sends statuses and categories with its requests.
 */
data class AssetFilter(
    val chosenStatuses: List<Asset.Status> = listOf(),
    val chosenCategories: List<Asset.Type.Category> = listOf(),
    val departments: List<String> = listOf()
) {

    /**
     * Example: two statuses and one department give 2, because each non-empty list adds one
     * however many items it holds.
     */
    fun count(): Int { // counts enabled filters, not filter items
        var count = 0
        if (chosenStatuses.isNotEmpty()) count++
        if (chosenCategories.isNotEmpty()) count++
        if (departments.isNotEmpty()) count++
        return count
    }
}
