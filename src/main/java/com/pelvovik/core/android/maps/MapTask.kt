/*
 * Bundles a task to draw with an optional parent and display number.
 */
package com.pelvovik.core.android.maps

import com.pelvovik.core.android.model.entity.TaskItem

data class MapTask (
    val taskItem: TaskItem,
    val parentTaskItem: TaskItem? = null,
    val number: Int? = null,
)
