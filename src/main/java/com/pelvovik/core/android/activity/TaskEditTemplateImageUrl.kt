/*
 * Gives a template task's description image URL, which may be null.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.TaskItem

object TaskEditTemplateImageUrl: (TaskItem) -> String? {
    override fun invoke(it: TaskItem) = it.descriptionImageUrl
}
