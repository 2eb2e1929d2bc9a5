/*
 * Records one timestamped event in a shift, such as starting a break or entering a site. Each
 * event has an optional location and the object it concerns, plus soft-delete fields.
 */
package com.pelvovik.core.android.model.entity

import java.util.Date

data class ShiftActivity(val id: String?,
                         val activityTime: Date,
                         val activityType: ActivityType,
                         val createdById: String? = null,
                         val deleted: Boolean = false,
                         val deletedById: String? = null,
                         val location: Location?,
                         val objectId: String? = null,
                         val objectType: ObjectType? = null)
{
  enum class ObjectType { SITE, PATROL, TRIP, ASSET, TASK, DISTRESS }

  enum class ActivityType {START_SHIFT, END_SHIFT, START_BREAK, END_BREAK, ENTER_SITE, EXIT_SITE, START_TASK, END_TASK, UNKNOWN}

  /**
   * Both coordinates are nullable, so readers must handle a location with no position.
   */
  data class Location(val latitude: Double?, val longitude: Double?, val isWaypoint: Boolean = false, val radius: Double? = null)
}
