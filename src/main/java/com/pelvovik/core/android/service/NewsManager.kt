/*
 * Keeps a paged, filterable list of events and signals each change through eventsUpdated. In init,
 * the PagedLoader's page source is set: when logged out it slices EventManager's local list, and
 * when logged in it queries eventsAPI with the current search, filter, region and user id. Loaded
 * items are copied into events and available before eventsUpdated fires, so subscribers can read
 * both.
 */
package com.pelvovik.core.android.service

import com.pelvovik.core.android.helper.Debuggable
import com.pelvovik.core.android.helper.EventFilter
import com.pelvovik.core.android.helper.PagedLoader
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.network.APIData
import com.pelvovik.core.android.util.toQueryString
import com.pelvovik.core.android.util.typeclasses.Result

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class NewsManager: Debuggable {
    companion object {
        private lateinit var instance: NewsManager
        fun getInstance() = instance
    }

    private val persistenceServices = PersistenceServices.getInstance()

    /**
     * Emits Unit after each load; it carries no data, so subscribers read events and available
     * themselves.
     */
    val eventsUpdated: PublishSubject<Unit> = PublishSubject.create()
    var events: List<Event> = emptyList()
        private set
    var available = 0
    var currentSearch: String? = null
    var currentFilter = EventFilter()

    /**
     * Built with the initial empty list; events is then kept in step through onItemsUpdated.
     */
    val pagedLoader = PagedLoader<Event>(events)

    init {
        instance = this
        debugSubscribe()

        // Called by the loader with skip and limit. The search, filter, region and user id are
        // read here at request time, so changing them affects the next page requested. The region
        // comes from persistence, falls back to RegionManager's current region, and may be null.
        pagedLoader.getPageWithMeta = { skip, limit ->

            val userRegionID = persistenceServices.userRegionId ?: RegionManager.getInstance().region?.id

            val userId = persistenceServices.userId

            // Filter part
            val fromDate = currentFilter.fromDate?.toQueryString()
            val toDate = currentFilter.toDate?.let { it.toQueryString(addDay = true) }
            val createdBy = if (currentFilter.createdBy) userId else null
            val assignedTo = if (currentFilter.assignedTo) userId else null
            val categories = currentFilter.chosenCategories
            val severity = currentFilter.chosenSeverity.map{ it.name }
            val showArchived = currentFilter.showArchived

            if (!persistenceServices.isLoggedIn) Observable.create<Result<APIData<List<Event>>>> {
                // Offline pages are cut from the local list with the same skip and limit. Example:
                // with 25 local events, skip 20 and limit 10 give 5 events and Meta(20, 10, 25).
                it.onNext(Result.Success(APIData(
                    EventManager.getInstance().localEventList.drop(skip).take(limit),
                    APIData.Meta(skip, limit, EventManager.getInstance().localEventList.size)
                )))
                it.onComplete()
            }
            else NetworkServices.getInstance().eventsAPI.getEvents(
                userRegionID,
                currentSearch,
                fromDate, toDate,
                categories,
                severity, showArchived,
                createdBy,
                assignedTo,
                skip, limit
            )
        }

        // Receives the loader's full item list after each load.
        pagedLoader.onItemsUpdated = {
            events = it
            available = pagedLoader.available // The other property you need to read after loading
            eventsUpdated.onNext(Unit)
        }

    }

    fun clearSession() {
        pagedLoader.clearItems()
    }

    fun requestFirstPage() {
        pagedLoader.requestFirstPage()
    }

    fun requestNextPage() {
        pagedLoader.requestNextPage()
    }

    /**
     * Debug command: when count is 0 the event list is returned; otherwise parts[1] selects count,
     * list, get (which requests the next page) or clear, and any other word returns "-".
     */
    override fun debugProcess(parts: List<String>, count: Int): Any? = when {
        count == 0 -> events
        parts[1] == "count" -> events.size
        parts[1] == "list" -> events
        parts[1] == "get" -> {
            requestNextPage()
            "Events requested."
        }
        parts[1] == "clear" -> {
            clearSession()
            "Cleared feed."
        }
        else -> "-"
    }
}
