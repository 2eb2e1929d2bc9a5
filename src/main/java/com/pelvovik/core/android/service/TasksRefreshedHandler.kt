package com.pelvovik.core.android.service

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.model.network.TaskPayload

internal class TasksRefreshedHandler(
    private val taskManager: TaskManager
) : Function1<TaskPayload, Unit> {

    /**
     * Inserts received task items into the database; its converter stores each schedule as JSON.
     */
    override fun invoke(payload: TaskPayload) {

        // Persist task items into the database
        BaseApplication.instance.database.also { database ->
            payload.tasks?.let { database.taskItemDao().insertTaskItems(it) }
        }

        // Replace joins and maps
        taskManager.joins = payload.joins ?: taskManager.joins
        // A null joins or surfaces list keeps the current value, whereas an empty list clears it.
        taskManager.maps = payload.surfaces ?: taskManager.maps

        taskManager.saveData()
        taskManager.tasksUpdated.onNext(Unit)
    }

}
