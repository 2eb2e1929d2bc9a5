/*
 * Generic Room converters that write a list to a Gson JSON string and parse it back, with
 * subclasses fixing the element type.
 */
package com.pelvovik.core.android.database

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

abstract class ListConverters<T> {

    @TypeConverter
    fun mapListToString(value: List<T>?): String? {
        val gson = Gson()
        val type = object : TypeToken<List<T>?>() {}.type
        return gson.toJson(value, type)
    }

    @TypeConverter
    fun mapStringToList(value: String?): List<T>? {
        val gson = Gson()
        val type = object : TypeToken<List<T>?>() {}.type
        return gson.fromJson(value, type)
    }
}
