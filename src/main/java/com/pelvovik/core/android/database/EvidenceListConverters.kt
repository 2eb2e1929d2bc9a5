/*
 * Room converters that store a list of TaskItem.Evidence as one Gson JSON string and read it back
 * with a parameterized list type.
 */
package com.pelvovik.core.android.database

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelvovik.core.android.model.entity.TaskItem
import java.lang.reflect.Type
import java.util.UUID

class EvidenceListConverters {

    @TypeConverter
    fun mapListToString(value: List<TaskItem.Evidence>?): String? {
        // Before writing, each evidence with a null or blank id gets a random UUID, which changes
        // the caller's objects as well as the JSON.
        value?.map { evidence ->
            if(evidence.id.isNullOrBlank()){
                evidence.id = UUID.randomUUID().toString()
            }
        }
        return Gson().toJson(value)
    }

    @TypeConverter
    fun mapStringToList(value: String?): List<TaskItem.Evidence>? {
        val listType: Type = TypeToken.getParameterized(List::class.java, TaskItem.Evidence::class.java).type
        return Gson().fromJson(value, listType)
    }
}
