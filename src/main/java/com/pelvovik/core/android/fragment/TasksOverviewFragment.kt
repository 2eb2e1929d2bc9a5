/*
 * Shows a paged, filterable and searchable list of tasks with swipe actions, plus entry points for
 * creating, downloading and opening tasks. Resuming, changing the filter or search, and hiding a
 * task all call requestFirstPage on pagedLoader, and scrolling for more calls requestNextPage. The
 * loader's getPageWithMeta reads the shared filter and search state. It slices taskManager's local
 * tasks when logged out and queries tasksAPI when logged in. Each delivered list is stored in
 * tasks and pushed into the single taskAdapter, whose decorator binds every row.
 */
package com.pelvovik.core.android.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.DialogActivity
import com.pelvovik.core.android.activity.PickItemActivity
import com.pelvovik.core.android.activity.TaskActivity
import com.pelvovik.core.android.activity.TaskEditActivity
import com.pelvovik.core.android.activity.TaskFilterActivity
import com.pelvovik.core.android.helper.GenericListAdapter
import com.pelvovik.core.android.helper.PagedLoader
import com.pelvovik.core.android.helper.TaskFilter
import com.pelvovik.core.android.maps.MapTask
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.entity.Role
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.extensions.secondarySummaryText
import com.pelvovik.core.android.model.extensions.statusImageResource
import com.pelvovik.core.android.model.network.APIData
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.toQueryString
import com.pelvovik.core.android.util.toUrl
import com.pelvovik.core.android.util.typeclasses.Result
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.view.SwipeRevealLayout
import io.reactivex.Observable
import kotlinx.android.synthetic.main.list_item_task_swipe.view.*
import java.util.TimeZone

/**
 * taskTypeId is only sent in the logged-in overview request; the download request and the
 * logged-out local slice do not use it.
 */
class TasksOverviewFragment @JvmOverloads constructor(val taskTypeId: String? = null) : ListFragment() {
    /**
     * Holds the list most recently delivered by pagedLoader, so other code can read it while only
     * this class replaces it.
     */
    var tasks: List<TaskItem> = emptyList()
        private set

    private val persistenceServices = PersistenceServices.getInstance()
    private val taskManager = TaskManager.getInstance()

    /**
     * Built in onViewCreated, but a page can be delivered before that, so onItemsUpdated checks
     * isInitialized and builds it on demand.
     */
    private lateinit var taskAdapter: GenericListAdapter<TaskItem>
    /** Filter chosen for list. */
    var filter: TaskFilter = TaskFilter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(getString(R.string.tasks_action))
        // The create button shows for supervisors, managers, security company managers and team
        // leads, or for any user when the app flag allows general task creation.
        val showNavButton = (persistenceServices.isUser(Role.SUPERVISOR) ||
                persistenceServices.isUser(Role.MANAGER) ||
                persistenceServices.isUser(Role.SECURITY_COMPANY_MANAGER) ||
                persistenceServices.isTeamLead() || BaseApplication.instance.appFlags.allowsGeneralTaskCreation)

        val navButton = view.findViewById<ImageButton>(R.id.navButton)

        navButton.visibleOrGone(showNavButton)

        navButton.setOnClickListener { createAndOpenNewTask() }

        setTaskSwipeAndTaskAdapter()

        // Outside the TASKER app the download button's visibility is left as the layout sets it.
        if (BaseApplication.instance.app == App.TASKER) {
            downloadButtonLayout.visibleOrGone(persistenceServices.isLoggedIn)
        }

        refreshPolicy = RefreshPolicy.ON_RESUME_ALWAYS
    }

    /**
     * Sends the current user, business clients, date range, statuses, search and device time zone
     * to get a download URL, then hands that URL to any app that handles ACTION_VIEW. Assets and
     * task type are not sent here, unlike the list query.
     */
    override fun onDownload() {
        val tasksAPI = NetworkServices.getInstance().tasksAPI
        val userId = PersistenceServices.getInstance().userId
        val businessClients = filter.businessClients
        val fromDate = filter.fromDate?.let { it.toQueryString() }
        val search = search
        val timeZoneId = TimeZone.getDefault().id
        val statuses = filter.chosenStatuses
            .map { status -> status.name }
        val toDate = filter.toDate?.let { it.toQueryString(true) }

        tasksAPI.getAllDownloadUrl(
                assigneeId = userId,
                businessClients = businessClients,
                fromDate = fromDate,
                search = search,
                timezone = timeZoneId,
                statuses = statuses,
                toDate = toDate
            ).subscribeOnceUI {
            it.onSuccess { response ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(response.url)))
            }
            it.onError { showSnackBar(getString(R.string.could_not_download_label)) }
        }
    }

    /**
     * Property initializers run in declaration order, so tasks is still the empty list when the
     * loader is seeded with it.
     */
    private val pagedLoader: PagedLoader<TaskItem> = PagedLoader<TaskItem>(tasks)
        .apply {
            // Filter and search are read on each page request, so a changed filter applies as soon
            // as the first page is requested again.
            getPageWithMeta = { offset, limit ->
                val userId = persistenceServices.userId
                val mSearch = this@TasksOverviewFragment.search
                val beginDate = filter.fromDate?.let { it.toQueryString() }
                val endDate = filter.toDate?.let { it.toQueryString(true) }
                val chosenAssets = filter.chosenAssets
                val businessClients = filter.businessClients
                val chosenStatuses = filter.chosenStatuses.map { it.name }

                if (!persistenceServices.isLoggedIn) {
                    // Logged out, the page is cut from taskManager's local tasks without filter,
                    // search or task type. For example, with 25 local tasks, offset 20 and limit
                    // 10, drop and take give 5 items, while meta reports from 20, count 10 and
                    // total 25.
                    Observable.create<Result<APIData<List<TaskItem>>>> { emitter ->
                        emitter.onNext(
                            Result.Success(
                                APIData(
                                    data = taskManager.getTasks().drop(offset).take(limit),
                                    meta = APIData.Meta(
                                        from = offset,
                                        count = limit,
                                        total = taskManager.getTasks().size
                                    )
                                )
                            )
                        )
                        // The Observable emits exactly one Result and then completes, just like a
                        // single network response.
                        emitter.onComplete()
                    }
                } else {
                    // Logged in, the server does the filtering and paging, using offset as from
                    // and limit as the page size.
                    NetworkServices.getInstance().tasksAPI.getTasksOverview(
                        assetId = chosenAssets,
                        taskType = taskTypeId,
                        assigneeId = userId,
                        businessClients = businessClients,
                        fromDate = beginDate,
                        search = mSearch,
                        statuses = chosenStatuses,
                        toDate = endDate,
                        from = offset,
                        limit = limit
                    )
                }
            }

            // Each update reuses the existing adapter, so the swipe state it holds is kept.
            // Pages arrive on a background thread, so the list is rebuilt on the UI thread; once the
            // fragment is detached, the update is dropped.
            onItemsUpdated = {
                activity?.runOnUiThread {
                    tasks = it
                    if (!this@TasksOverviewFragment::taskAdapter.isInitialized) setTaskSwipeAndTaskAdapter()
                    taskAdapter.updateItems(it)
                    // The same adapter instance is attached again after its items change.
                    setAdapter(taskAdapter)
                }
            }
        }

    override fun onResume() {
        super.onResume()
        // Every resume restarts from the first page, so edits made in TaskActivity or
        // TaskEditActivity show up on return.
        pagedLoader.requestFirstPage()
    }

    override fun freshDataNeeded() {
        pagedLoader.requestFirstPage()
    }

    /**
     * Asks the loader for the page after those already loaded, leaving the loaded ones in place.
     */
    override fun moreDataNeeded() {
        pagedLoader.requestNextPage()
    }

    private fun setTaskSwipeAndTaskAdapter() {
        // Starts empty; rows arrive later through updateItems from the loader.
        taskAdapter = GenericListAdapter(
            requireActivity(),
            emptyList<TaskItem>(),
            R.layout.list_item_task_swipe
        ).apply {
            // Known category strings pick a dedicated icon, and any other or null category gets
            // the general task icon.
            decorator = { task, view ->
                view.iconImageView.setImageResource(
                    when (task.taskCategory) {
                        "MAINTENANCE" -> R.drawable.ic_icon_maintainance
                        "SECURITY" -> R.drawable.service_security
                        else -> R.drawable.icon_general_task
                    }
                )
                view.titleTextView.text = task.name
                view.subtitleTextView.setTextOrGone(task.secondarySummaryText(requireContext()))
                view.mapImageView.setOnClickListener {
                    BaseApplication.instance.showItemOnMap(MapTask(task))
                }
                view.mapImageView.visibleOrGone(taskManager.canGetLatLonFor(task))
                view.statusImageView.setImageResource(task.statusImageResource())
                view.imageView.glideBind(
                    task.descriptionImageUrl,
                    null,
                    placeholder = R.drawable.ic_icon_blank
                )

                view.actionButton.text = getString(
                    when (task.isNotHidden) {
                        true -> R.string.task_list_item_swipe_to_hide
                        false -> R.string.task_list_item_swipe_to_unhide
                    }
                )
                view.actionButton.setBackgroundResource(
                    when (task.isNotHidden) {
                        true -> R.color.sr_red
                        false -> R.color.sr_light_grey
                    }
                )

                view.listItem.setOnClickListener {
                    // Turning off clickability blocks repeated taps from opening the task twice.
                    // The next bind calls setOnClickListener again, which makes the view clickable
                    // once more.
                    it.isClickable = false
                    openTask(task)
                }
                view.actionButton.setOnClickListener {
                    hideOrUnhideTask(task)
                }

                if (view is SwipeRevealLayout) {
                    // Swipe state is keyed by task id, so an opened row stays opened for the same
                    // task when views are recycled or items are replaced.
                    swipeHelper.bind(view, task.id)
                }
            }
        }
        setAdapter(taskAdapter)
    }

    override fun filterChange() {
        // Opens the filter screen with the current filter. A selection replaces filter and reloads
        // from the first page.
        TaskFilterActivity.Builder().apply {
            taskFilter = filter
            onSelect = {
                this@TasksOverviewFragment.filter = it
                freshDataNeeded()
            }
            startFrom(this@TasksOverviewFragment)
        }
    }

    override fun searchChange() {
        freshDataNeeded()
    }

    private fun createAndOpenNewTask() {
        // Index 0 is a placeholder entry for a blank task. The rest are the templates that are not
        // hidden.
        val choices = listOf(
            TaskItem(name = getString(R.string.task_start_task_choices_new_task))
        ) + taskManager.getNotHiddenTemplateTasks()

        PickItemActivity.WithChoices(choices).apply {
            title = getString(R.string.task_select_task_choices_label)
            adapter = { it.name ?: getString(R.string.unnamed_task_title) }
            subTextAdapter = {
                getString(R.string.task_start_task_choices_sub_tasks_count, taskManager.childCount(it))
            }
            // Only the placeholder at index 0 gets no border and uses the add icon, turned into a
            // URL, instead of a description image. indexOf works by equality, so this relies on
            // the templates not equalling the placeholder.
            imageBorderAdapter = { choices.indexOf(it) != 0 }
            imageAdapter = {
                if (choices.indexOf(it) == 0) {
                    ContextCompat.getDrawable(requireContext(), R.drawable.icon_add)?.let { it1 ->
                        it1.toUrl()
                    }
                } else {
                    it.descriptionImageUrl
                }
            }
            matchesText = { it, needle ->
                it.matches(needle)
            }
            onSuccess = {
                val parentTask = chosen.first()
                if (parentTask.id == "UNSET") {
                    val newTask = taskManager.myNewTask()
                    TaskEditActivity.Builder().apply {
                        task = newTask
                        forCreateTask = true
                        startFrom(this@TasksOverviewFragment)
                    }
                } else {
                    openTask(parentTask)
                }
            }
            startFrom(this@TasksOverviewFragment)
        }
    }

    override fun getFilterCount(): Int {
        return filter.count()
    }

    override fun itemClicked(item: Any?) {
        // The cast throws a ClassCastException for anything that is not a TaskItem.
        openTask(item as TaskItem)
    }

    private fun openTask(taskItem: TaskItem) {
        TaskActivity.startForTask(activity, taskItem)
    }

    private fun hideOrUnhideTask(task: TaskItem) {
        val taskManager = taskManager

        // Only resolved tasks can be hidden or unhidden. For any other task a snackbar explains
        // this and no dialog opens.
        if (!task.isResolved()) {
            showSnackBar(getString(R.string.task_label_archiving_task_when_task_is_not_yet_resolved))
            return
        }

        // The hidden flag changes only after the user confirms. Reloading the first page then
        // refreshes the swipe label and colour for that row.
        DialogActivity.forConfirmingAction {
            if (task.isNotHidden) {
                taskManager.setHiddenTask(task, true)
                showSnackBar(getString(R.string.task_label_archive_task))
            } else {
                taskManager.setHiddenTask(task, false)
                showSnackBar(getString(R.string.task_label_unarchive_task))
            }

            freshDataNeeded()
        }.startFrom(this)
    }
}
