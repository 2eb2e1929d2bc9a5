/*
 * Reads the language of the default Locale, and builds a context whose resources use a given
 * language.
 */
package com.pelvovik.core.android.util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * The device's language and a context whose resources use a chosen one.
 */
object LocalUtil {
    /**
     * The language code of the current default Locale, such as "en".
     */
    fun getCurrentLanguage(): String? = Locale.getDefault().language

    fun updateBaseContextLocale(context: Context, language: String): Context {
        val locale = Locale(language)
        // This changes the default for the whole process, so getCurrentLanguage then returns the
        // chosen language.
        Locale.setDefault(locale)
        // Works on a copy, so the configuration of the incoming context is left unchanged.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        // The returned context, not the one passed in, is the one that resolves resources in the
        // new locale.
        return context.createConfigurationContext(configuration)
    }
}
