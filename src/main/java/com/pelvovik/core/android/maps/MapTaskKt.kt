/*
 * Draws one task on the map as a plain or numbered clickable marker, adds a faded halo when
 * selected, and for a subtask of a parent with sequential subtask order draws dotted links
 * chaining the located subtasks. Task versions, children, missing joins and id lookups all come
 * from the TaskManager singleton. Links sit at z-index -52, below the halo at -42.
 */
@file:JvmName("MapTaskKt")

package com.pelvovik.core.android.maps

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.extensions.mapHaloImageResource
import com.pelvovik.core.android.model.extensions.mapIconImageResource
import com.pelvovik.core.android.service.TaskManager

fun Artist.drawTask(task: MapTask) {
    val taskManager = TaskManager.getInstance()
    val taskItem = taskManager.mostRecentVersionOf(task.taskItem)
    // With no parent given the task is its own parent, so isParentTask is true and no links are
    // drawn.
    val parentTaskItem = task.parentTaskItem ?: taskItem
    val isParentTask = parentTaskItem.id == taskItem.id
    val number = task.number

    if (!taskItem.hasLocation()) return

    val point = taskItem.point

    // Icons follow the category of the task as passed in, not the refreshed version, plus whether
    // it is the parent.
    val iconResId = mapIconImageResource(isParentTask, task.taskItem.taskCategory)
    val haloResId = mapHaloImageResource(isParentTask, task.taskItem.taskCategory)

    addClickableItem(
        if (number == null) {
            drawMarker(point, iconResId)
        } else {
            drawTextMarker(point, iconResId, number.toString())
        }
    )

    if (isSelected()) {
        val halo = drawMarker(point, haloResId)
        halo.zIndex(-42F)
        halo.alpha(0.5F)
    }

    if (!isParentTask && parentTaskItem.isTaskSubtasksSequentialOrder()) {
        if (!taskItem.hasLocation()) return

        val taskItemChildren = taskManager.childrenOf(parentTaskItem)
        val missingTaskItemChildren = taskManager.missingJoinsOf(parentTaskItem)
            .mapNotNull {
                it.subtaskId?.let { id ->
                    taskManager.getTaskWithId(id)
                }
            }

        val taskItemsOfInterest = (taskItemChildren + missingTaskItemChildren + parentTaskItem)
            .filter { it.hasLocation() }

        // The parent is counted here, so a located parent on another surface also cancels all
        // links.
        val surfaceIds = taskItemsOfInterest
            .map { it.surfaceId }
            .distinct()

        // Links are only drawn when all located tasks share one surface
        if (surfaceIds.size != 1) return

        // This list leaves the parent out and sets the chain order, for example children A, B
        // without location, and C give [A, C].
        val taskItemsRelevant = (taskItemChildren + missingTaskItemChildren)
            .filter { it.hasLocation() }

        val isFirstTask = taskItemsRelevant.first().id == taskItem.id
        val isLastTask = taskItemsRelevant.last().id == taskItem.id

        if (isFirstTask || isLastTask) {
            if (parentTaskItem.hasLocation()) {
                    listOf(parentTaskItem, taskItem).map { it.point }.let {
                        if (it.isNotEmpty()) {
                            drawPolyline(it, R.color.map_region_stroke, widthFat, dotPattern)
                                .zIndex(-52F)
                        }
                    }
            }
        }

        if (!isFirstTask) {
            val index = taskItemsRelevant.indexOf(taskItem)
            if (index == -1) return

            // Index is at least 1 here, since index 0 would make the task first; with [A, C], task
            // C links back to A, skipping B.
            val previousTaskItem = taskItemsRelevant[index - 1]

            listOf(taskItem, previousTaskItem).map { it.point }.let {
                if (it.isNotEmpty()) {
                    drawPolyline(it, R.color.map_region_stroke, widthFat, dotPattern)
                        .zIndex(-52F)
                }
            }
        }

        if (isLastTask) {
            // With no located parent, the last subtask links back to the first one, closing the
            // chain into a loop.
            if (!parentTaskItem.hasLocation()) {
                val firstTask = taskItemsRelevant.first()

                listOf(taskItem, firstTask).map { it.point }.let {
                    if (it.isNotEmpty()) {
                        drawPolyline(it, R.color.map_region_stroke, widthFat, dotPattern)
                            .zIndex(-52F)
                    }
                }
            }
        }
    }
}
