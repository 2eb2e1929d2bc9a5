/*
 * Links a task and template to a start and finish window, all nullable.
 */
package com.pelvovik.core.android.model.entity

import java.util.Date

data class ScheduleItem(
    val id: String? = null,
    val taskId: String? = null,
    val templateId: String? = null,
    val startAfter: Date? = null,
    val finishBefore: Date? = null
)
