/*
 * Record of optional ids, a sequence number, and a surfaceId with surfaceU and surfaceV
 * coordinates.
 */
package com.pelvovik.core.android.model.entity

data class TaskJoin(
    val id: String? = null,
    val templateId: String? = null,
    val taskId: String? = null,
    val subtaskId: String? = null,
    val sequence: Int? = null,
    val surfaceId: String? = null,
    val surfaceU: Double? = null,
    val surfaceV: Double? = null
)
