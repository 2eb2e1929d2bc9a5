/*
 * Builds the app's Moshi instance, where dates are RFC 3339 text and the listed enums map unknown
 * names to a fallback constant. Calling getMoshi with moshiNulls true adds three write-only
 * adapters that turn sentinel values into the string UNSET. Callers place those sentinels with the
 * toMoshiValue extensions, so a field can be sent as explicitly unset rather than null or missing.
 */
package com.pelvovik.core.android.util

import com.pelvovik.core.android.model.entity.Asset
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.entity.SecurityCompany
import com.pelvovik.core.android.model.entity.ShiftActivity
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.entity.User
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.adapters.EnumJsonAdapter
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.Date

class JSONUtil {

    companion object{
        //Adapters that write the MOSHI_*_NULL sentinel values as the "UNSET" string
        private class DoubleAdapter {
            @ToJson
            fun toJson(writer: JsonWriter, d: Double?) {
                // Only the exact value -Double.MAX_VALUE is written as UNSET; every other value is
                // passed to the writer unchanged.
                if(d == MOSHI_DOUBLE_NULL){
                    writer.value(MOSHI_STRING_NULL)
                }
                else{
                    writer.value(d)
                }
            }
        }
        private class IntAdapter {
            @ToJson
            fun toJson(writer: JsonWriter, integer: Int?) {
                if(integer == MOSHI_INT_NULL){
                    writer.value(MOSHI_STRING_NULL)
                }
                else{
                    writer.value(integer)
                }
            }
        }
        private class DateAdapter {

            private val dateAdapter = Rfc3339DateJsonAdapter().nullSafe()

            @ToJson
            fun toJson(writer: JsonWriter, date: Date?) {
                // Date equality compares milliseconds, so any Date at time 0 is written as UNSET,
                // not only MOSHI_DATE_NULL itself.
                if(date == MOSHI_DATE_NULL){
                    writer.value(MOSHI_STRING_NULL)
                }
                else{
                    dateAdapter.toJson(writer, date)
                }
            }
        }


        const val MOSHI_DOUBLE_NULL = -Double.MAX_VALUE
        const val MOSHI_INT_NULL = Int.MIN_VALUE
        const val MOSHI_STRING_NULL = "UNSET"
        val MOSHI_DATE_NULL = Date(0)


        /**
         * Gets the app's Moshi instance using our configured Adapters and custom Adapters
         */
        fun getMoshi(moshiNulls: Boolean = false): Moshi {
            val builder = Moshi.Builder()
            // These classes define only @ToJson methods, so Moshi uses them for writing while
            // reading still goes through its other adapters. They are added first, so they take
            // precedence over the Date adapter registered below.
            if(moshiNulls) {
                builder.add(DoubleAdapter())
                builder.add(DateAdapter())
                builder.add(IntAdapter())
            }
            builder.add(KotlinJsonAdapterFactory())
            builder.add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
            enumClassToFallbackValue(builder, SecurityCompany.Feature::class.java, SecurityCompany.Feature.UNKNOWN)
            enumClassToFallbackValue(builder, User.Details.Service::class.java, User.Details.Service.UNKNOWN)
            enumClassToFallbackValue(builder, ShiftActivity.ActivityType::class.java, ShiftActivity.ActivityType.UNKNOWN, true)
            enumClassToFallbackValue(builder, Asset.Type.Category::class.java, Asset.Type.Category.UNKNOWN)
            enumClassToFallbackValue(builder, Event.General.SeverityRating::class.java, Event.General.SeverityRating.NOT_RATED, true)
            enumClassToFallbackValue(builder, TaskItem.Evidence.Type::class.java, TaskItem.Evidence.Type.UNKNOWN, true)
            enumClassToFallbackValue(builder, User.Operational.Status::class.java, User.Operational.Status.UNKNOWN, true)
            enumClassToFallbackValue(builder, Event.Publishing.Distribution::class.java, Event.Publishing.Distribution.UNKNOWN, true)
            return builder.build()
        }

        //region Helper Functions
        /**
         * When adding custom Moshi Enum Adapters, use this method instead of directly using `EnumJsonAdapter.create`
         *
         * This method will create an EnumJsonAdapter with Moshi configured to handle missing Enum values by using the `fallbackValue`,
         * optionally it also makes the Adapter null-safe, which can simplify client code so that it doesn't need to check for Unknown values explicitly
         */
        private fun <T: Enum<T>> enumClassToFallbackValue(builder: Moshi.Builder, enumClass: Class<T>, fallbackValue: T, nullSafe: Boolean = false) {
            // withUnknownFallback makes a string that matches no constant read as fallbackValue
            // instead of failing.
            val adapter = EnumJsonAdapter.create(enumClass)
                .withUnknownFallback(fallbackValue)
            // nullSafe makes a JSON null read as null, and a null value be written as null,
            // without reaching the enum adapter.
            when(nullSafe){
                true -> builder.add(enumClass, adapter.nullSafe())
                false -> builder.add(enumClass, adapter)
            }
        }

        /**
         * Pairs with getMoshi(true), where the sentinel is written as UNSET; the default instance
         * writes the sentinel as an ordinary value.
         */
        fun Double?.toMoshiValue(): Double {
            return this ?: JSONUtil.Companion.MOSHI_DOUBLE_NULL
        }

        fun Date?.toMoshiValue(): Date {
            return this ?: JSONUtil.Companion.MOSHI_DATE_NULL
        }

        fun Int?.toMoshiValue(): Int {
            return this ?: JSONUtil.Companion.MOSHI_INT_NULL
        }

        /**
         * No String adapter exists, so the literal text UNSET is written the same way whether or
         * not moshiNulls is set.
         */
        fun String?.toMoshiValue(): String {
            return this ?: JSONUtil.Companion.MOSHI_STRING_NULL
        }
        //endregion

    }
}
