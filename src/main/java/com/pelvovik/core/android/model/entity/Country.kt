/*
 * Holds a country's code, name and dialling code, all optional.
 */
package com.pelvovik.core.android.model.entity

data class Country(
        val code: String? = null,
        val name: String? = null,
        val dialCode: String? = null
)
