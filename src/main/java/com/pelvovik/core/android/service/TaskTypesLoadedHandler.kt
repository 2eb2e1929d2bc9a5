/*
 * Success callback for task types: replaces the manager's whole list, saves it, then signals
 * taskTypesUpdated.
 */
package com.pelvovik.core.android.service

import com.pelvovik.core.android.model.entity.TaskType

internal class TaskTypesLoadedHandler(
    private val taskManager: TaskManager
) : Function1<List<TaskType>, Unit> {

    override fun invoke(payload: List<TaskType>) {
        taskManager.taskTypes = payload
        taskManager.saveData()

        taskManager.taskTypesUpdated.onNext(Unit)
    }

}
