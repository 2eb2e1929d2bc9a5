/*
 * Success callback for a task upload. It reports success, then merges the server's tasks, joins
 * and maps unless the 'local' debug flag is set. It then rebuilds the local and pending queues
 * from the lists given at construction, saves, and signals tasksUpdated.
 */
package com.pelvovik.core.android.service

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.activity.DebugActivity
import com.pelvovik.core.android.model.entity.Surface
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.entity.TaskJoin
import com.pelvovik.core.android.model.network.TaskPayload

internal class SyncResponseHandler(
    private val taskManager: TaskManager,
    private val newLocalTasks: List<TaskItem>,
    private val newLocalJoins: List<TaskJoin>,
    private val newLocalMaps: List<Surface>,
    private val uploadedTasks: List<TaskItem>,
    private val uploadedJoins: List<TaskJoin>,
    private val uploadedMaps: List<Surface>
) : Function1<TaskPayload, Unit> {

    override fun invoke(payload: TaskPayload) {

        // Uploading succeeded
        taskManager.notifyUploadingSucceeded(true)

        // 'local' debug flag
        if (DebugActivity.peek("task.manager.local") == "1") {
            DebugActivity.toast("Response discarded. Local info kept.")
        }
        else {

            // Persist task items into the database
            BaseApplication.instance.database.also { database ->
                payload.tasks?.let { database.taskItemDao().insertTaskItems(it) }
            }

            // Replace joins and maps
            for (join in payload.joins ?: emptyList()) {
                // Replaces by id: any join with the same id is dropped and the server's copy is
                // appended at the end, so order shifts and repeated ids in the payload leave only
                // the last copy.
                taskManager.joins = taskManager.joins.filter { it.id != join.id } + join
            }
            for (map in payload.surfaces ?: emptyList()) {
                taskManager.maps = taskManager.maps.filter { it.id != map.id } + map
            }

        }

        // 'offline' user tasks
        taskManager.localTasksQueue = taskManager.localTasksQueue.filterNot {
            // Only offline-user tasks are swapped for newLocalTasks; other local tasks remain.
            it.assigneeId == "OFFLINE_USER"
        }.plus(elements = newLocalTasks)

        // New local joins
        taskManager.localJoinsQueue = newLocalJoins

        // New local maps
        taskManager.localMapsQueue = newLocalMaps

        // Regular tasks
        taskManager.tasksQueue -= uploadedTasks
        // Removes only the items sent in this upload, so items queued while it was in flight stay
        // pending.
        taskManager.joinsQueue -= uploadedJoins
        taskManager.mapsQueue -= uploadedMaps

        taskManager.saveData()
        taskManager.tasksUpdated.onNext(Unit)
    }

}
