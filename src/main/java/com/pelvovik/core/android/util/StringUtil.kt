/*
 * String helpers for joining lists with a separator, a pipe-delimited encoding that escapes
 * backslashes and pipes so the pieces can be split back out, and reading a string resource in a
 * chosen locale.
 */
package com.pelvovik.core.android.util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Puts glue only between elements, so an empty list gives an empty string and a single item comes
 * back without glue.
 */
fun List<String>.join(glue: String): String =
        StringBuilder().apply {
            this@join.forEachIndexed { i, s ->
                append(s)
                if (i < this@join.size - 1) {
                    append(glue)
                }
            }
        }.toString()

/**
 * Drops nulls and blank strings first: [a, null, " ", b] joined with ", " gives "a, b".
 */
fun List<String?>.joinNotNullOrBlank(glue: String) = this.filterNotNull().filter { !it.isBlank() }.join(glue)

// Escape each string and join
fun List<String>.toPipeString(): String = this.map { i -> i.replace("\\", "\\\\").replace("|", "\\P") }.join("|")

// Split around a character
// Unescape the escaped characters
fun String.toPipedPieces(): List<String> = this.split("|").map { i ->
    i.replace("\\\\", "☕")
            .replace("\\P", "|")
            .replace("☕", "\\")
}

/**
 * Reads the resource through a context built from a copy of the current configuration, so this
 * context's own locale is left unchanged.
 */
fun Context.getLocaleStringResource(requestedLocale: Locale, resourceId: Int): String {
    val result: String
    val config = Configuration(resources.configuration)
    config.setLocale(requestedLocale)
    result = createConfigurationContext(config).getText(resourceId).toString()
    return result
}
