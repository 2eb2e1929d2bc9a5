/*
 * Starts creating a task for the given asset. It opens the task editor in create mode, and the
 * saved task is then appended to the list.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Asset
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.service.TaskManager

internal class AddItemsAssetTaskCreate(
    private val asset: Asset
) : Function2<AddItemsActivity<TaskItem>, List<TaskItem>, Unit> {
    override fun invoke(
        aia: AddItemsActivity<TaskItem>,
        items: List<TaskItem>
    ) {
        // The fresh task is copied with this asset's id, so it opens already linked.
        val task = TaskManager
            .getInstance()
            .myNewTask()
            .copy(assetId = asset.id)

        TaskEditActivity
            .Builder()
            .apply {
                this.task = task
                isAssetTask = true
                forCreateTask = true
                onSave = AddItemsAssetTaskSave(aia)
            }
            .startFrom(aia)
    }
}
