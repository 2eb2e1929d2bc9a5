/*
 * Parses bundled JSON raw resources into lists of countries, languages, event category types,
 * involvement options, timezones and services, all when a StaticData is constructed, and offers
 * lookups over them. Every lookup scans its list and returns the first match, or null or a
 * fallback value. Resources are read through BaseApplication.instance, so the application must
 * exist before construction. A JSON null becomes an empty list.
 */
package com.pelvovik.core.android.helper

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Country
import com.pelvovik.core.android.model.entity.Language
import com.pelvovik.core.android.util.JSONUtil
import com.squareup.moshi.Types

class StaticData {
    companion object {
        /**
         * Only the init block sets this; reading it before any StaticData has been constructed
         * throws UninitializedPropertyAccessException.
         */
        lateinit var instance: StaticData
            private set
    }

    init {
        // Expose this object as the shared instance before loading the data
        instance = this
    }

    private val moshi = JSONUtil.getMoshi()

    /**
     * Moshi needs the parameterized List<Country> type to parse a generic list; malformed JSON
     * throws rather than falling back to the empty list.
     */
    val countries = moshi.adapter<List<Country>>(Types.newParameterizedType(List::class.java, Country::class.java))
        .fromJson(getString(R.raw.countries)) ?: run { listOf() }
    val languages = moshi.adapter<List<Language>>(Types.newParameterizedType(List::class.java, Language::class.java))
        .fromJson(getString(R.raw.languages)) ?: run { listOf() }
    /**
     * Entries with deprecated true are dropped, while null or false are kept, so the category
     * lookups below never see deprecated entries.
     */
    private val categoryTypes = (moshi.adapter<List<CategoryTypes>>(Types.newParameterizedType(List::class.java, CategoryTypes::class.java))
        .fromJson(getString(R.raw.event_categories_types)) ?: run { listOf() }).filter { it.deprecated != true }
    /**
     * Keeps the resource file's order, minus deprecated categories.
     */
    val categories = categoryTypes.map { it.category }

    private val eventOptions = moshi.adapter(EventOptions::class.java)
        .fromJson(getString(R.raw.event_involved_people))

    /**
     * Empty when the involvement resource parses to null.
     */
    val involvements = eventOptions?.involvement ?: listOf()

    val timezones = moshi.adapter<List<TimeZone>>(Types.newParameterizedType(List::class.java, TimeZone::class.java))
        .fromJson(getString(R.raw.timezones)) ?: run { listOf() }

    val services = moshi.adapter<List<Service>>(Types.newParameterizedType(List::class.java, Service::class.java))
        .fromJson(getString(R.raw.services)) ?: run { listOf() }

    /**
     * Reads the whole resource as text; use closes the reader even if reading fails.
     */
    private fun getString(regId: Int): String {
        val inputStream = BaseApplication.instance.resources.openRawResource(regId)
        return inputStream.bufferedReader().use {
            it.readText()
        }
    }

    private inline fun <reified T> rawToList(rawId: Int): List<T> {
        return moshi.adapter<List<T>>(Types.newParameterizedType(List::class.java, T::class.java))
            .fromJson(getString(rawId)) ?: run { listOf<T>() }
    }

    private inline fun <reified T> rawTo(rawId: Int): T? {
        return moshi.adapter<T>(T::class.java).fromJson(getString(rawId))
    }

    /**
     * Case-sensitive exact match on code; null when nothing matches.
     */
    fun getCountryNameFromCode(code: String) : String? {
        return getCountryFromCode(code)?.name
    }

    fun getCountryFromCode(code: String) : Country? {
        return countries.find { it.code == code }
    }

    /**
     * The comparison is plain string equality, so "+44" and "44" would not match each other.
     */
    fun getCountryFromDialCode(dialCode: String) : Country? {
        return countries.find { it.dialCode == dialCode }
    }


    fun getCountryFromName(name: String) : Country? {
        return countries.find { it.name == name }
    }

    fun getLanguageFromCode(code: String) : Language? {
        return languages.find { it.code == code }
    }

    fun getLanguageNameFromCode(code: String) : String? {
        return getLanguageFromCode(code)?.name
    }

    /**
     * An unknown or deprecated category gives an empty list, and if a category appears twice, the
     * first entry wins.
     */
    fun typesForCategory(category: String) : List<String> {
        return categoryTypes.find { it.category == category }?.types ?: listOf()
    }

    fun distributionForCategory(category: String) : String {
        // If the category is absent or deprecated, "INTERNAL" is returned instead of a
        // per-category default.
        return categoryTypes.find { it.category == category }?.defaultDistributionId ?: "INTERNAL"
    }

    fun productsForCategory(category: String) : List<String> {
        return categoryTypes.find { it.category == category }?.products ?: listOf()
    }

    fun getDummyLatLon() : List<Double> {
        return listOf()
    }

    /**
     * Returns an empty string when no timezone has this name.
     */
    fun textEnForName(name: String?) : String {
        return timezones.find { it.name == name }?.text_en ?: ""
    }

    fun timezone(name: String?) : TimeZone? {
        return timezones.find { it.name == name }
    }

    data class Service(
        val id: String,
        val name: String,
        val icon: String,
        val isTask: Boolean? = null,
        val events: List<ServiceEvent>,
        val usesTaskModel: Boolean? = null
    )

    data class ServiceEvent(
        val category: String,
        val type: String,
        val icon: String,
        val external: Boolean?
    )

    data class TimeZone(
        val name: String,
        val text_en: String
    )

    private data class EventOptions(
        val involvement: List<String>
    )

    /**
     * Property names must match the JSON keys of event_categories_types for Moshi to fill them.
     */
    private data class CategoryTypes (
        val category: String,
        val types: List<String>,
        val deprecated: Boolean?,
        val products: List<String>?,
        val defaultDistributionId: String
    )

}
