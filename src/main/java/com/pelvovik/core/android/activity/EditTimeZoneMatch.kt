/*
 * Matches a time zone when its English text contains the search string, ignoring case, so
 * "pacific" matches "Pacific".
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.helper.StaticData

internal object EditTimeZoneMatch : (StaticData.TimeZone, String) -> Boolean {
    override fun invoke(it: StaticData.TimeZone, itNeedle: String) = it.text_en.contains(
        other = itNeedle, ignoreCase = true
    )
}
