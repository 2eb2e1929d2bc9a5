/*
 * Orders users by their distance from a fixed point, smallest distance first.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.model.entity.User

internal class UserDistanceComparator(private val point: Point) : Comparator<User> {
    /**
     * compareValues ranks null below any value, so users with a null distance sort first.
     */
    override fun compare(o1: User, o2: User) = compareValues(point.distanceToOrNull(o1.point), point.distanceToOrNull(o2.point))
}
