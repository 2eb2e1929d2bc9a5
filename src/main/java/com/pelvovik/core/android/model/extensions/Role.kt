/*
 * Maps each Role to a display-name string resource and an icon drawable resource. Both mappings
 * end in an else branch, so any role not listed falls back to a generic unknown label or generic
 * personnel icon.
 */
package com.pelvovik.core.android.model.extensions

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Role

fun Role.stringResource(): Int = when(this) {
    Role.RESPONDER -> R.string.role_responder
    Role.DRIVER -> R.string.role_driver
    Role.MAINTAINER -> R.string.role_maintainer
    Role.GUARD -> R.string.role_guard
    Role.CLIENT -> R.string.role_client
    Role.CUSTOMER -> R.string.role_customer
    Role.SUPERVISOR -> R.string.role_supervisor
    Role.MANAGER -> R.string.role_manager
    Role.CLEANER -> R.string.role_cleaner
    Role.SECURITY_COMPANY_MANAGER -> R.string.role_security_company_manager
    else -> R.string.role_unknown
}

/**
 * DRIVER, CLIENT, SUPERVISOR, SECURITY_COMPANY_MANAGER and any unlisted role all show the generic
 * personnel icon.
 */
fun Role.iconImageResource(): Int = when(this) {
    Role.RESPONDER -> R.drawable.icon_personnel_responder
    Role.MAINTAINER -> R.drawable.ic_icon_maintainance
    Role.GUARD -> R.drawable.icon_personnel_guard
    Role.CUSTOMER -> R.drawable.icon_business_client
    Role.MANAGER -> R.drawable.icon_personnel_operator
    Role.CLEANER -> R.drawable.icon_personnel_cleaner
    else -> R.drawable.icon_personnel
}
