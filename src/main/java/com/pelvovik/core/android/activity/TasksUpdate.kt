/*
 * Replaces the activity's event with one holding the whole edited follow-up task list; previous is
 * not read.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.entity.TaskItem

class TasksUpdate(
    private val activity: IncidentReportActivity
) : (List<TaskItem>, List<TaskItem>) -> Unit {
    override fun invoke(tasks: List<TaskItem>, previous: List<TaskItem>) {
        activity.event = activity.event.copy(followupTasks = tasks)
    }
}
