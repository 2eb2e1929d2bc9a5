/*
 * Holds chosen event criteria and applies them to a list: filter keeps each event for which
 * matches returns true, and count reports how many criterion groups are active. createdBy and
 * assignedTo depend on which App BaseApplication runs, and matches compares event creator and
 * assignee ids against the current user from PersistenceServices.
 */
package com.pelvovik.core.android.helper

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.entity.Event.General.SeverityRating
import com.pelvovik.core.android.service.PersistenceServices
import java.util.Date

data class EventFilter(
    var chosenUsers: List<String> = listOf(),
    var chosenCategories: List<String> = listOf(),
    var chosenSeverity: List<SeverityRating> = listOf(),
    var fromDate: Date? = null,
    var toDate: Date? = null,
    val showArchived: Boolean? =
        when (BaseApplication.instance.app) {
            App.OPERATOR -> null
            else -> false
        }

) {

    companion object {
        private const val ASSIGNED_TO_ME = "Assigned to me"
        private const val CREATED_BY_ME = "Created by me"
        val userChoices = listOf(CREATED_BY_ME, ASSIGNED_TO_ME)
    }

    // Always true in TASKER, whatever users were chosen.
    val createdBy: Boolean
        get() =


            (chosenUsers.contains(CREATED_BY_ME))
                    || (BaseApplication.instance.app == App.TASKER)
    val assignedTo: Boolean
        get() =


            (this.chosenUsers.contains(ASSIGNED_TO_ME))
                    || (BaseApplication.instance.app == App.TASKER)


    fun count(): Int {
        return kotlin.run {
            val usersCount = if (chosenUsers.isNotEmpty()) 1 else 0
            val datesCount = if (fromDate != null || toDate != null) 1 else 0
            // Counts only a proper non-empty subset, so 3 of 5 categories gives 1 and all 5 gives
            // 0; choosing every category is treated as no filter.
            val categoriesCount = if (chosenCategories.size in 1 until StaticData.instance.categories.size) 1 else 0
            val severityCount = if (chosenSeverity.size in 1 until SeverityRating.values().size) 1 else 0
            val archivedCount = if (showArchived == true) 1 else 0
            usersCount + datesCount + categoriesCount + severityCount + archivedCount
        }
    }


    fun filter(events: List<Event>): List<Event> {
        val filteredEvents = mutableListOf<Event>()
        events.forEach {
            if (matches(it)) filteredEvents.add(it)
        }
        return filteredEvents
    }

    private fun matches(event: Event): Boolean {
        val fromDate = event.general?.eventStartTime
        val toDate = event.general?.eventFinishTime
        // Rejects events lying wholly outside the filter range: a filter fromDate after the
        // event's finish, or a filter toDate before its start. A null bound on either side skips
        // that check.
        if (toDate != null) if (this.fromDate?.after(toDate) == true) return false
        if (fromDate != null) if (this.toDate?.before(fromDate) == true) return false
        if (chosenCategories.isNotEmpty())
            if (!chosenCategories.contains(event.general?.category)) return false
        if (this.showArchived == true && event.isArchived) return false

        val user = PersistenceServices.getInstance().user?.general?.id ?: "-"
        // A creator or assignee match returns true at once; otherwise the event passes only when
        // no user choice was made.
        if (createdBy) if (event.general?.creator?.general?.id == user) return true
        if (assignedTo) if (event.operational?.assignedTo?.general?.id == user) return true

        if (chosenUsers.isEmpty()) return true


        return false
    }
}
