/*
 * Orders task joins by ascending sequence with compareValues, which puts nulls first.
 */
package com.pelvovik.core.android.service

import com.pelvovik.core.android.model.entity.TaskJoin

internal class TaskJoinSequenceComparator : Comparator<TaskJoin> {

    override fun compare(lhs: TaskJoin, rhs: TaskJoin): Int = compareValues(lhs.sequence, rhs.sequence)

}
