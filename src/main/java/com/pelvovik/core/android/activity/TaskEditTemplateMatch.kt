/*
 * Search predicate for templates, which passes the typed needle to TaskItem.matches.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.TaskItem

object TaskEditTemplateMatch : Function2<TaskItem, String, Boolean> {
    override fun invoke(it: TaskItem, needle: String) = it.matches(needle)
}
