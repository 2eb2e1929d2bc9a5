/*
 * Immutable value holding one shift's summary: worker, start time, optional stop time and
 * duration, creator, and the most recent activity's type and time.
 */
package com.pelvovik.core.android.model.entity

import java.util.Date

/**
 * Being a data class, equality and copy use all ten properties, so two items with the same id but
 * different fields are unequal.
 */
data class ShiftListItem(val id: String,
                         val user: User?,
                         val startTime: Date,
                         val stopTime: Date?,
                         val userId: String?,
                         val duration: Long?,
                         val createdByID: String?,
                         val createdBy: User?,
                         val lastActivityType: ShiftActivity.ActivityType,
                         val lastActivityTime: Date?)
