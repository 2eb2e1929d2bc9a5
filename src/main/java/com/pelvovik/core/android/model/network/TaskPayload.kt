package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.Surface
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.entity.TaskJoin

/**
 * Task payload object.
 *
 */
data class TaskPayload(
    val tasks: List<TaskItem>? = null,
    val joins: List<TaskJoin>? = null,
    val surfaces: List<Surface>? = null
)
