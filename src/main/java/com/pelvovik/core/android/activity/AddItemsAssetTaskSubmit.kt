/*
 * Submits the list's final state. Kept tasks are submitted as they are, and each removed task is
 * submitted again with its asset link cleared.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.service.TaskManager

internal object AddItemsAssetTaskSubmit : Function2<List<TaskItem>, List<TaskItem>, Unit> {
    override fun invoke(tasks: List<TaskItem>, deletedTasks: List<TaskItem>) {
        // Each kept task is submitted once. The list returned by map is discarded.
        tasks.map {
            TaskManager.getInstance().submitTask(it)
        }
        // Removed tasks are submitted again without their asset link
        deletedTasks.map {
            // copy changes only the submitted value and leaves the removed item itself untouched.
            TaskManager.getInstance().submitTask(it.copy(assetId = null))
        }
    }
}
