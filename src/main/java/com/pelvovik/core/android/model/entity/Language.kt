package com.pelvovik.core.android.model.entity

/**
 * Language to support I18n
 *
 * @property code language code
 * @property name language name
 */
data class Language(
    val code: String? = null,
    val name: String? = null
)
