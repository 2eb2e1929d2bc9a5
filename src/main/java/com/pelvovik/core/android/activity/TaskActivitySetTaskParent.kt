/*
 * Task dialog callback that either switches the task screen to its list or opens the details
 * screen. For a parent task it sets the toggle button to the map icon and makes the list scroll
 * view visible. Any other task goes to launchTaskDetailsScreen with its missing and direct subtask
 * flags.
 */
package com.pelvovik.core.android.activity

import android.widget.ImageButton
import android.widget.ScrollView

import com.pelvovik.core.android.R
import com.pelvovik.core.android.dialogs.DialogTask
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.util.visibleOrNot

class TaskActivitySetTaskParent(private val isParentTask: Boolean,
                                       private val activity: TaskActivity,
                                       private val taskItem: TaskItem,
                                       private val isMissingSubtask: Boolean,
                                       private val isDirectSubtask: Boolean) : (DialogTask) -> Unit {
    override fun invoke(p1: DialogTask) {
        if (isParentTask) {
            activity.findViewById<ImageButton>(R.id.toggleButton).setImageResource(R.drawable.icon_map)
            activity.findViewById<ScrollView>(R.id.listLayout).visibleOrNot(true)
        } else {
            activity.launchTaskDetailsScreen(taskItem, isMissingSubtask, isDirectSubtask)
        }
    }
}
