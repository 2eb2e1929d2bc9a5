/*
 * Filters a mixed list of Trip, Distress and Patrol tasks by chosen statuses, task types and
 * department ids. Each non-empty list is one criterion, and an empty list lets every task through
 * that check. filter applies matches to each task, and count reports how many criteria are active.
 */
package com.pelvovik.srm.operator.android.helper

import com.pelvovik.core.android.model.entity.Distress
import com.pelvovik.core.android.model.entity.Patrol
import com.pelvovik.core.android.model.entity.Trip
import com.pelvovik.core.android.util.overlaps
import com.pelvovik.srm.operator.android.R

data class TaskFilter(
    val chosenStatuses: List<Enum<*>> = emptyList(),
    val chosenTypes: List<Type> = emptyList(),
    val departments: List<String> = emptyList()
) {

    fun filter(tasks: List<Any>): List<Any> =
        tasks.filter { matches(it) }

    /**
     * Counts the active criteria, from 0 to 3; for example, chosen statuses and types with no
     * departments gives 2.
     */
    fun count(): Int =
        (if (chosenStatuses.isNotEmpty()) 1 else 0) +
                (if (departments.isNotEmpty()) 1 else 0) +
                (if (chosenTypes.isNotEmpty()) 1 else 0)

    private fun matches(task: Any): Boolean {
        if (chosenStatuses.isNotEmpty()) {
            val taskStatus = when (task) {
                is Trip -> task.currentStatus
                is Distress -> task.currentStatus
                is Patrol -> task.currentStatus()
                else -> null
            } ?: return true
            if (!chosenStatuses.contains(taskStatus))
                return false
        }

        // Tasks that are none of the three types pass this check.
        if (chosenTypes.isNotEmpty()) {
            if (task is Trip && !chosenTypes.contains(Type.TRIP)) return false
            if (task is Distress && !chosenTypes.contains(Type.DISTRESS)) return false
            if (task is Patrol && !chosenTypes.contains(Type.PATROL)) return false
        }

        if (departments.isNotEmpty()) {
            val taskGroups: List<String>? = when (task) {
                is Trip -> emptyList()
                is Distress -> emptyList()
                is Patrol -> task.patrolDefinition?.departmentIds
                else -> emptyList()
            }
            // A Patrol without a definition or department ids is excluded whenever departments are
            // chosen.
            if (taskGroups == null || !taskGroups.overlaps(departments))
                return false
        }

        return true
    }

    enum class Type {
        TRIP, DISTRESS, PATROL;

        /**
         * Gives the string resource id for this type's label.
         */
        fun stringResource(): Int = when (this) {
            TRIP -> R.string.task_filter_type_trip
            DISTRESS -> R.string.task_filter_type_distress
            PATROL -> R.string.task_filter_type_patrol
        }
    }
}
