/*
 * Room type converters that store a ScheduleItem as a Moshi JSON string and a Date as epoch
 * milliseconds.
 */
package com.pelvovik.core.android.database

import androidx.room.TypeConverter
import com.pelvovik.core.android.model.entity.ScheduleItem
import com.pelvovik.core.android.util.JSONUtil
import com.squareup.moshi.JsonAdapter
import java.util.Date

class Converters {
    @TypeConverter
    fun fromScheduleItem(scheduleItem: ScheduleItem?): String? {
        // A fresh adapter is fetched from JSONUtil's Moshi on every call, and toScheduleItem uses
        // the same class so both directions agree.
        val scheduleItemJsonAdapter: JsonAdapter<ScheduleItem> =
            JSONUtil.getMoshi().adapter(ScheduleItem::class.java)
        return scheduleItemJsonAdapter.toJson(scheduleItem)
    }

    @TypeConverter
    fun toScheduleItem(json: String?): ScheduleItem? {
        val scheduleItemJsonAdapter: JsonAdapter<ScheduleItem> =
            JSONUtil.getMoshi().adapter(
                ScheduleItem::class.java
            )
        return scheduleItemJsonAdapter.fromJson(json)
    }

    @TypeConverter
    fun fromDate(date: Date?): Long? {
        // Null dates become null columns; for example Date(1000) stores 1000L and toDate(1000L)
        // gives it back.
        return date?.time
    }

    @TypeConverter
    fun toDate(timestamp: Long?): Date? {
        return timestamp?.let { Date(it) }
    }
}
