/*
 * Lists the app variants and gives each a display label through toString, such as OPERATOR showing
 * as "SRM-Portal (Mobile)"; any constant without its own branch, here PORTAL, falls to the else
 * branch.
 */
package com.pelvovik.core.android.model.entity

enum class App {
    CUSTOMER,
    SENTRY,
    RESPONDER,
    OPERATOR,
    PORTAL,
    CLEANER,
    DRIVER,
    PASSENGER,
    TECHNICIAN,
    TASKER;

    override fun toString(): String = when (this) {
        CUSTOMER -> "SRM-Customer"
        SENTRY -> "SRM-Sentry"
        RESPONDER -> "SRM-Responder"
        OPERATOR -> "SRM-Portal (Mobile)"

        CLEANER -> "CLN-Cleaner"

        DRIVER -> "MOV-Driver"
        PASSENGER -> "MOV-Passenger"

        TECHNICIAN -> "MTN-Maintainer"

        TASKER -> "SRM-Tasker"

        else -> ""
    }
}
