package com.pelvovik.core.android.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.util.toFormattedString
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * BroadcastReceiver for the task due notification.
 * Only sends the notification if the current time is within five minutes
 * of the task's finish-before time.
 */
class DueNotificationReceiver : BroadcastReceiver() {

    /**
     * Fires for any alarm carrying "task_id"; a task missing from myTasks, one already resolved,
     * or one without a finish-before time is dropped without a notification.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val taskId = intent.getStringExtra("task_id")
        val taskItem: TaskItem? = TaskManager.getInstance().getMyTasks().firstOrNull { it.id == taskId }
        if (taskItem == null) { return }

        if (taskItem.status == TaskItem.Status.RESOLVED_INCOMPLETE ||
            taskItem.status == TaskItem.Status.RESOLVED_COMPLETE ||
            taskItem.status == TaskItem.Status.RESOLVED_ABORTED) {
            return
        }

        val due = taskItem.schedule?.finishBefore ?: return
        // Absolute difference, so an alarm firing up to five minutes early or late still notifies.
        // Five minutes is 300000 ms.
        val timeDelta = abs(due.time - Date().time)
        // Safeguard against sending extra notifications, e.g. on app install
        if ( timeDelta > 5 * 60 * 1000L) { return }

        val dueText = context.getString(R.string.task_notification_due_label, taskItem.name, taskItem.schedule?.finishBefore!!.toFormattedString("HH:mm", Locale.ENGLISH))
        // The notification id comes from the task id's hash, so a repeat alarm for the same task
        // replaces its tray entry instead of adding another. A null id maps to 0.
        NotificationManager.getInstance().passiveNotificationToTray(
            taskId?.hashCode() ?: 0,
            dueText,
            dueText,
            R.drawable.ic_notification_done
        )
    }
}
