/*
 * Gives a time zone's English text, the same field EditTimeZoneMatch searches.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.helper.StaticData

internal object EditTimeZoneText : (StaticData.TimeZone) -> String {
    override fun invoke(it: StaticData.TimeZone) = it.text_en

}
