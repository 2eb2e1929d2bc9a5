/*
 * Record of optional task type fields, including a category icon and a qualification flag.
 */
package com.pelvovik.core.android.model.entity

data class TaskType(
    val id: String? = null,
    val typeName: String? = null,
    val category: String? = null,
    val categoryIcon: String? = null,
    val qualificationRequired: Boolean? = null
)
