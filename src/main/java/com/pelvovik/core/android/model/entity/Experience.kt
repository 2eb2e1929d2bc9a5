/*
 * Lists the fixed kinds of experience a person can hold.
 */
package com.pelvovik.core.android.model.entity

enum class Experience {
    DEFENSIVE_DRIVING,
    ADVANCED_DRIVING,
    SECURITY,
    MILITARY,
    POLICE,
    EXECUTIVE_PROTECTION
}
