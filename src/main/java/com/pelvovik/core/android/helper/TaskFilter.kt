/*
 * Holds the filter choices for the task lists. filter() keeps the tasks that pass matches(), and
 * count() gives how many kinds of filter are active. Every empty list and null date means no limit
 * on that field. A task must pass every active check, and it fails an active check whose field it
 * lacks.
 */
package com.pelvovik.core.android.helper

import com.pelvovik.core.android.activity.TaskFilterActivity.Visibility
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.util.overlaps
import java.util.Date

/**
 * The task lists' filter. The local list applies it with filter; the paged list sends its dates,
 * statuses, assets and business clients with its requests.
 */
data class TaskFilter(
    val fromDate: Date? = null,
    val toDate: Date? = null,
    val chosenStatuses: List<TaskItem.Status> = listOf(),
    val chosenVisibilities: List<Visibility> = listOf(),
    val businessClients: List<String> = listOf(),
    val chosenAssets: List<String> = listOf(),
    val departments: List<String> = listOf()
) {

    fun filter(tasks: List<TaskItem>) =
        tasks.filter { matches(it) }

    /**
     * A date range counts once even with both ends set.
     */
    fun count(): Int { // counts enabled filters, not filter items
        // Example: both dates set, one status and two assets give 2.
        var count = 0
        if (fromDate != null || toDate != null) count++
        if (chosenStatuses.isNotEmpty()) count++
        if (chosenVisibilities.isNotEmpty()) count++
        if (businessClients.isNotEmpty()) count++
        if (chosenAssets.isNotEmpty()) count++
        if (departments.isNotEmpty()) count++
        return count
    }

    /**
     * The checks run in order and the first failure returns false. Inside a list, values are
     * combined with OR.
     */
    private fun matches(task: TaskItem): Boolean {
        // Hidden tasks show only when SHOW_HIDDEN_TASKS is chosen.
        if (!task.isNotHidden && !chosenVisibilities.contains(Visibility.SHOW_HIDDEN_TASKS))
            return false
        // An overlap test: a task is dropped only when the range starts after it finished or ends
        // before it started. A task not yet started or finished skips that bound.
        val finished = task.timeFinished
        // Example: a range starting on day 10 drops a task finished on day 8. A task finished on
        // day 12 stays.
        if (finished != null && fromDate?.after(finished) == true)
            return false
        val started = task.timeStarted
        if (started != null && toDate?.before(started) == true)
            return false
        // Tasks whose status is not among those chosen are dropped.
        if (chosenStatuses.isNotEmpty())
            if (!chosenStatuses.contains(task.status))
                return false
        if (businessClients.isNotEmpty())
            if (!businessClients.contains(task.businessClientId))
                return false
        if (chosenAssets.isNotEmpty())
            if (!chosenAssets.contains(task.assetId))
                return false
        if (departments.isNotEmpty())
            // A task without departments fails an active department filter.
            if (!(task.departmentIds?.overlaps(departments) ?: false))
                return false

        return true
    }
}
