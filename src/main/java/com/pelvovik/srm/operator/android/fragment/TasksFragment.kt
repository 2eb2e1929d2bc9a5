/*
 * Lists one kind of task, chosen by a type string kept in the fragment arguments and mapped to a
 * TaskFilter.Type. That type picks the title, the manager whose list and update stream are used,
 * and what a refresh asks for. Manager updates, onResume, search changes and a new filter all run
 * onUpdatedTasks. It filters, searches and sorts the manager's current list into the adapter. Rows
 * are inflated fresh on each call, and a tap hands the item to the application to show on the map.
 */
package com.pelvovik.srm.operator.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.fragment.ListFragment
import com.pelvovik.core.android.model.entity.Distress
import com.pelvovik.core.android.model.entity.Patrol
import com.pelvovik.core.android.model.entity.Trip
import com.pelvovik.core.android.model.extensions.statusImageResource
import com.pelvovik.core.android.model.extensions.statusStringResource
import com.pelvovik.core.android.service.DistressManager
import com.pelvovik.core.android.service.PatrolManager
import com.pelvovik.core.android.service.TripManager
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.srm.operator.android.R
import com.pelvovik.srm.operator.android.activity.TaskFilterActivity
import com.pelvovik.srm.operator.android.helper.TaskFilter
import java.util.Date

/**
 * A task tab of the operator app: the company's patrols, emergencies (distresses) or trips, as
 * named by its type ("Patrol", "Emergency" or "Trip"), narrowed by the search text and by a
 * [TaskFilter] chosen in [TaskFilterActivity]. A tapped row is shown on the home map with its
 * dialog.
 */
class TasksFragment() : ListFragment() {

    /**
     * The type is kept in the arguments, so a fragment recreated through the no-arg constructor
     * keeps it.
     */
    constructor(type: String) : this() {
        arguments = Bundle().apply { putString(typeKey, type) }
    }

    /**
     * Null when the fragment has no arguments, as when it is built through the no-arg constructor
     * alone.
     */
    val type: String?
        get() = arguments?.getString(typeKey)

    /**
     * Any other string, or none, gives null: an empty list, the generic tasks title, no update
     * subscription, no filter screen and no refresh.
     */
    private val taskType: TaskFilter.Type?
        get() = when (type) {
            "Patrol" -> TaskFilter.Type.PATROL
            "Emergency" -> TaskFilter.Type.DISTRESS
            "Trip" -> TaskFilter.Type.TRIP
            else -> null
        }

    /**
     * Fetched when the fragment object is constructed, before any view exists.
     */
    private val patrolManager = PatrolManager.getInstance()
    private val distressManager = DistressManager.getInstance()
    private val tripManager = TripManager.getInstance()

    /**
     * Assigned in onViewCreated; onUpdatedTasks reads it, so that method must not run before the
     * view is created.
     */
    private lateinit var taskAdapter: TaskAdapter
    /**
     * Starts as a new TaskFilter and lives only in this object, unlike the type, which is kept in
     * the arguments.
     */
    private var filter = TaskFilter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTitle(getString(when (taskType) {
            TaskFilter.Type.PATROL -> R.string.patrol_action
            TaskFilter.Type.DISTRESS -> R.string.emergencies_label
            TaskFilter.Type.TRIP -> R.string.transport_action
            null -> R.string.tasks_action
        }))
        // Nothing is created or downloaded from these lists.
        setNavigationButtonVisibleOrGone(false)
        downloadButtonLayout.visibleOrGone(false)

        taskAdapter = TaskAdapter()
        setAdapter(taskAdapter)
        refreshPolicy = RefreshPolicy.ON_RESUME_ALWAYS

        // Listen for when the data is updated..
        when (taskType) {
            TaskFilter.Type.PATROL -> patrolManager.patrolsUpdated
            TaskFilter.Type.DISTRESS -> distressManager.distressesUpdated
            TaskFilter.Type.TRIP -> tripManager.tripsUpdated
            // A null type yields no stream, and the safe calls then skip the subscription.
            null -> null
        }?.subscribeUI { onUpdatedTasks() }?.untilDestroy()
    }

    /**
     * Rebuilds from the managers' current lists whenever the fragment resumes, without waiting for
     * an update.
     */
    override fun onResume() {
        super.onResume()
        onUpdatedTasks()
    }

    private fun onUpdatedTasks() {
        // Typed List<Any> because patrols, distresses and trips share no type here; the helpers
        // below dispatch on the runtime class.
        val tasks: List<Any> = when (taskType) {
            TaskFilter.Type.PATROL -> patrolManager.patrols
            TaskFilter.Type.DISTRESS -> distressManager.distresses
            TaskFilter.Type.TRIP -> tripManager.trips
            null -> listOf()
        }
        // Read once, so every item is matched against the same text.
        val search = this.search

        // Open tasks come first, then the most recent status change.
        taskAdapter.tasks = filter.filter(tasks)
            .filter { matches(it, search) }
            .sortedWith(compareBy<Any> { isResolved(it) }.thenByDescending { statusTimestamp(it) ?: Date(0) })

        notifyDataSetChanged()
    }

    override fun filterChange() {
        // Without a known type the filter screen has no statuses to offer.
        val taskType = taskType ?: return
        TaskFilterActivity.Builder().apply {
            // Inside apply, this is the builder, while the right-hand taskType is the non-null
            // local read above.
            this.taskType = taskType
            taskFilter = filter
            // The filter is replaced only when the filter screen returns a selection, and the list
            // is refreshed at once.
            onSelect = {
                filter = it
                onUpdatedTasks()
            }
        }.startFrom(this)
    }

    override fun getFilterCount(): Int = filter.count()

    /**
     * Re-runs the whole pipeline, so search and filter are always applied together.
     */
    override fun searchChange() = onUpdatedTasks()

    /**
     * Only asks the matching manager to reload; an unknown type does nothing.
     */
    override fun freshDataNeeded() {
        when (taskType) {
            TaskFilter.Type.PATROL -> patrolManager.refreshPatrols()
            TaskFilter.Type.DISTRESS -> distressManager.refreshDistresses()
            TaskFilter.Type.TRIP -> tripManager.refreshTrips()
            null -> {}
        }
    }

    override fun itemClicked(item: Any?) {
        // The home tab pages in and opens the item's dialog on the map.
        BaseApplication.instance.showItemOnMap(item ?: return)
    }

    /**
     * Objects of any other class pass the search; a null needle goes straight to each type's own
     * matches.
     */
    private fun matches(task: Any, needle: String?) = when (task) {
        is Patrol -> task.matches(needle)
        is Distress -> task.matches(needle)
        is Trip -> task.matches(needle)
        else -> true
    }

    /**
     * False sorts before true, so open tasks lead: open tasks changed at 10:00 and 09:00 and a
     * resolved one changed at 11:00 come out as 10:00, 09:00, 11:00.
     */
    private fun isResolved(task: Any) = when (task) {
        is Patrol -> task.isResolved()
        is Distress -> task.isResolved
        is Trip -> task.isResolved()
        else -> false
    }

    /**
     * Null for other classes; the sort treats a null as Date(0), so such a task goes last within
     * its group.
     */
    private fun statusTimestamp(task: Any) = when (task) {
        is Patrol -> task.currentStatusTimestamp
        is Distress -> task.currentStatusTimestamp
        is Trip -> task.currentStatusTimestamp
        else -> null
    }

    private inner class TaskAdapter : BaseAdapter() {

        var tasks: List<Any> = listOf()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A new row is inflated on every call and convertView is never reused, so nothing
            // carries over from a recycled row.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_operator_task, parent, false)
            // An out-of-range position gives null through getOrNull, and the unfilled row is
            // returned.
            val task = getItem(position) ?: return view

            // The ids come from list_item_operator_task; a task of any other class leaves these
            // views as inflated.
            val titleTextView = view.findViewById<TextView>(R.id.titleTextView)
            val subtitleTextView = view.findViewById<TextView>(R.id.subtitleTextView)
            val iconImageView = view.findViewById<ImageView>(R.id.iconImageView)
            val statusImageView = view.findViewById<ImageView>(R.id.statusImageView)

            // The title names what the task is about, the subtitle who handles it and its status.
            when (task) {
                is Patrol -> {
                    iconImageView.setImageResource(R.drawable.ic_icon_patrol)
                    // A missing related object falls back to the unknown label, so the title is
                    // never blank.
                    titleTextView.text = task.patrolDefinition?.definitionName ?: getString(R.string.unknown_label)
                    subtitleTextView.text = subtitle(task.patroller?.displayName(), task.statusStringResource())
                    statusImageView.setImageResource(task.statusImageResource())
                }
                is Distress -> {
                    iconImageView.setImageResource(R.drawable.icon_emergency)
                    titleTextView.text = task.distressee?.displayName() ?: getString(R.string.unknown_label)
                    subtitleTextView.text = subtitle(task.responder?.displayName(), task.statusStringResource())
                    statusImageView.setImageResource(task.statusImageResource())
                }
                is Trip -> {
                    iconImageView.setImageResource(R.drawable.icon_car)
                    titleTextView.text = task.passenger?.user?.displayName() ?: getString(R.string.unknown_label)
                    subtitleTextView.text = subtitle(task.driver?.user?.displayName(), task.statusStringResource())
                    statusImageView.setImageResource(task.statusImageResource())
                }
            }

            return view
        }

        /**
         * "Name - status", or the status alone when nobody handles the task yet.
         */
        private fun subtitle(handler: String?, statusResId: Int) =
            listOfNotNull(handler, getString(statusResId)).joinToString(" - ")

        override fun getItem(position: Int) = tasks.getOrNull(position)

        /**
         * Ids are positions, so they change whenever the sorted order changes.
         */
        override fun getItemId(position: Int) = position.toLong()

        override fun getCount() = tasks.size
    }

    companion object {
        /**
         * The one key that both the constructor and the type getter use for the type string.
         */
        private const val typeKey = "type"
    }
}
