/*
 * Holds a business client and supports filtering by name and building a one-line display text.
 */
package com.pelvovik.core.android.model.entity

data class BusinessClient(
        val businessClientId: String? = null,
        val name: String? = null,
        val id: String? = null
) {
    /**
     * A null or blank needle matches every client; otherwise the match is a case-insensitive
     * substring test on name, and a null name never matches.
     */
    fun matches(needle: String?): Boolean =
            needle.isNullOrBlank() ||
                    name?.contains(needle, true) == true

    fun displayInfo(): String =
            infoOrNull() ?: "-"

    /**
     * Both present gives "7 - North"; if either is null or empty, name is returned unless it is
     * null, and then businessClientId.
     */
    fun infoOrNull(): String? =
            if (name.isNullOrEmpty() || businessClientId.isNullOrEmpty())
                name ?: businessClientId
            else
                "$businessClientId - $name"
}
