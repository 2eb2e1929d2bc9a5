/*
 * Task type label, which falls back to a dash when typeName is null.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.TaskType

object TaskEditTaskTypeName : (TaskType) -> String {
    override fun invoke(it: TaskType) = it.typeName ?: "-"
}
