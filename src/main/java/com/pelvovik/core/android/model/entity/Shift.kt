/*
 * Data holder for a shift: id, start time, optional user or user id, and its activities.
 */
package com.pelvovik.core.android.model.entity

import java.util.Date

data class Shift(val id: String,
                 val user: User? = null,
                 val activities: List<ShiftActivity>?,
                 val startTime: Date,
                 val userId: String?)
