/*
 * Task type search predicate that runs a case-sensitive substring test on typeName and returns
 * false when typeName is null.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.TaskType

object TaskEditTaskTypeMatch : (TaskType, String) -> Boolean {
    override fun invoke(it: TaskType, needle: String) = it.typeName?.contains(needle) ?: false
}
