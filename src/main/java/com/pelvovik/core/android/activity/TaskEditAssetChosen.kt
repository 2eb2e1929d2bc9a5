/*
 * Callback that applies the first asset chosen in the picker to the task in the edit screen.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Asset

class TaskEditAssetChosen(
    private val choices: PickItemActivity.WithChoices<Asset>,
    private val activity: TaskEditActivity
) : (PickItemActivity) -> Unit {
    override fun invoke(it: PickItemActivity) {
        val asset = choices.chosen.first()
        activity.setUpdatedTask(activity.task.copy(
                assetId = asset.id,
                descriptionImageUrl = activity.task.descriptionImageUrl ?: asset.imageUrl
        ))
    }
}
