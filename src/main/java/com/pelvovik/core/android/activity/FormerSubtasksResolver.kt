package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.TaskItem
import kotlin.jvm.internal.Ref

class FormerSubtasksResolver(
    private val activity: TaskActivity,
    private val taskItem: TaskItem,
    // Shared holder: the parent task is read when invoked, not when created
    private val parentTask: Ref.ObjectRef<TaskItem?>
) : () -> Unit {
    override fun invoke() {
        // Reads the holder's current element, so a parent set after construction is used; may be
        // null.
        activity.resolveFormerSubtasks(taskItem.id, parentTask.element)
        // Runs after resolution so the scanner or task start sees the updated subtasks.
        activity.launchScannerOrStartTask()
    }
}
