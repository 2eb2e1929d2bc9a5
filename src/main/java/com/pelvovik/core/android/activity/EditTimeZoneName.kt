/*
 * Gives a time zone's name field as its display label.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.helper.StaticData

internal object EditTimeZoneName : (StaticData.TimeZone) -> String {
    override fun invoke(it: StaticData.TimeZone) = it.name

}
