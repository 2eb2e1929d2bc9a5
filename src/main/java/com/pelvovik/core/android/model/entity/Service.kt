/*
 * Enumerates service kinds, with vehicle variants grouped between the base entries and the armed
 * and unmarked entries.
 */
package com.pelvovik.core.android.model.entity

enum class Service {
    SVC_STANDARD,
    SVC_SECURE,
    SVC_PROTECTION,

    // Vehicle
    SVC_VEHICLE_STANDARD,
    SVC_VEHICLE_OFFROAD,
    SVC_VEHICLE_VAN,
    SVC_VEHICLE_BUS,

    SVC_ARMED,
    SVC_UNMARKED
}
