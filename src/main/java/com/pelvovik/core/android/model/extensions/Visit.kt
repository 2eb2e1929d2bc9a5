/*
 * Maps visitor type and visit purpose codes to localized display strings, returning unknown codes
 * unchanged.
 */
package com.pelvovik.core.android.model.extensions

import android.content.Context
import com.pelvovik.core.android.R
import java.util.Locale

/**
 * Upper-casing with Locale.ROOT makes matching case-insensitive regardless of device language, so
 * "visitor" finds its resource while "guest" stays "guest".
 */
fun Context.visitorStringResource(visitorType: String) =
    when (visitorType.uppercase(Locale.ROOT)) {
        "EMPLOYEE" -> getString(R.string.visitor_type_employee)
        "SECURITY" -> getString(R.string.visitor_type_security)
        "VISITOR" -> getString(R.string.visitor_type_visitor)
        "CONTRACTOR" -> getString(R.string.visitor_type_contractor)
        "RESIDENT" -> getString(R.string.visitor_type_resident)
        "OTHER" -> getString(R.string.visitor_type_other)
        else -> visitorType
    }

/**
 * Only VISIT_PERSON has a resource here.
 */
fun Context.purposeStringResource(purpose: String) =
        when (purpose.uppercase(Locale.ROOT)) {
            "VISIT_PERSON" -> getString(R.string.purpose_visit_person)
            else -> purpose
        }
