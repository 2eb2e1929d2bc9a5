/*
 * Shows the user's top-level tasks in a swipeable list and lets them open, hide or unhide, filter,
 * search, download and create tasks. onViewCreated decides which controls are visible and
 * subscribes to task updates. After that, onUpdatedTasks rebuilds the whole list from the task
 * manager whenever tasks change, the view resumes, or the filter or search text changes. The
 * filter field is shared by the list rebuild, the download query and the filter count, so a change
 * made through filterChange reaches all three. New tasks start from a picker whose first choice is
 * a blank task and whose remaining choices are the non-hidden templates.
 */
package com.pelvovik.core.android.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.DialogActivity
import com.pelvovik.core.android.activity.PickItemActivity
import com.pelvovik.core.android.activity.TaskActivity
import com.pelvovik.core.android.activity.TaskEditActivity
import com.pelvovik.core.android.activity.TaskFilterActivity
import com.pelvovik.core.android.helper.GenericListAdapter
import com.pelvovik.core.android.helper.TaskFilter
import com.pelvovik.core.android.maps.MapTask
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.entity.Role
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.extensions.secondarySummaryText
import com.pelvovik.core.android.model.extensions.statusImageResource
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.toQueryString
import com.pelvovik.core.android.util.toUrl
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.pelvovik.core.android.view.SwipeRevealLayout
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Date
import java.util.TimeZone

class TasksFragment : ListFragment() {

    val taskManager = TaskManager.getInstance()

    private val baseApplication = BaseApplication.instance

    private val persistenceServices = PersistenceServices.getInstance()

    private var taskAdapter: GenericListAdapter<TaskItem>? = null

    /**
     * Starts true, and onViewCreated only narrows it with AND, so setting it to false before the
     * view is created keeps the create button hidden whatever the user's role.
     */
    var canCreateTask: Boolean = true

    /**
     * Replaced as a whole by the filter screen's result in filterChange rather than changed in
     * place.
     */
    var filter = TaskFilter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTitle(getString(R.string.tasks_action))

        // Creation is allowed for supervisors, managers, security company managers and team leads,
        // or for any user when the app flag allows general task creation.
        canCreateTask =
            canCreateTask && (persistenceServices.isUser(Role.SUPERVISOR) || persistenceServices.isUser(Role.MANAGER) || persistenceServices.isUser(
                Role.SECURITY_COMPANY_MANAGER
            ) || persistenceServices.isTeamLead() || BaseApplication.instance.appFlags.allowsGeneralTaskCreation)

        view.findViewById<ImageButton>(R.id.navButton).visibleOrGone(canCreateTask)
        view.findViewById<ImageButton>(R.id.navButton).setOnClickListener {
            createAndOpenNewTask()
        }


        setTaskSwipeAndTaskAdapter()
        refreshPolicy = RefreshPolicy.ON_RESUME_ALWAYS

        // showTasksDownload shows the button to everyone; otherwise allowTasksDownload shows it
        // only to supervisors or higher, and a null user counts as not qualifying. For the TASKER
        // app, handleDownloadButton in onResume can override this result.
        if (baseApplication.appFlags.showTasksDownload) {
            downloadButtonLayout.visibleOrGone(true)
        } else if (baseApplication.appFlags.allowTasksDownload) {
            if (persistenceServices.user?.isSupervisorOrHigher == true) {
                downloadButtonLayout.visibleOrGone(true)
            } else {
                downloadButtonLayout.visibleOrGone(false)
            }
        } else downloadButtonLayout.visibleOrGone(false)

        // Rebuilds the list on each tasksUpdated emission; untilDestroy ends the subscription with
        // the fragment.
        taskManager.tasksUpdated.subscribeUI {
            onUpdatedTasks()
        }.untilDestroy()
    }

    /**
     * The query repeats the list's filter and search text and adds the device time zone id, so the
     * export matches what is on screen; statuses are sent as enum names.
     */
    override fun onDownload() {
        NetworkServices.getInstance().tasksAPI.getAllDownloadUrl(
                assigneeId = persistenceServices.userId,
                businessClients = filter.businessClients,
                fromDate = filter.fromDate?.toQueryString(),
                search = search,
                timezone = TimeZone.getDefault().id,
                statuses = filter.chosenStatuses.map { it.name },
                toDate = filter.toDate?.toQueryString()
            ).subscribeOnceUI {
            it.onSuccess {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.url)))
            }
            it.onError {
                showSnackBar(getString(R.string.could_not_download_label))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        onUpdatedTasks()
        // Runs after onViewCreated, so for TASKER the login check decides the download button's
        // visibility in place of the flag checks.
        handleDownloadButton()
    }

    /**
     * Builds a new, empty adapter each time; onUpdatedTasks calls this before every refresh, so
     * the row decorators are re-created with each rebuild.
     */
    private fun setTaskSwipeAndTaskAdapter() {
        taskAdapter = GenericListAdapter(
            requireActivity(),
            listOf(),
            R.layout.list_item_task_swipe
        )

        taskAdapter?.let { it ->

            it.decorator = { task, item ->


                when (task.taskCategory) {

                    "MAINTENANCE" -> {

                        // Any category other than MAINTENANCE or SECURITY, including null, falls
                        // to the general task icon.
                        item.findViewById<ImageView>(R.id.iconImageView)
                            .setImageResource(R.drawable.ic_icon_maintainance)


                    }

                    "SECURITY" -> {

                        item.findViewById<ImageView>(R.id.iconImageView)
                            .setImageResource(R.drawable.service_security)

                    }


                    else -> {

                        item.findViewById<ImageView>(R.id.iconImageView)
                            .setImageResource(R.drawable.icon_general_task)


                    }
                }

                item.findViewById<TextView>(R.id.titleTextView).text = task.name

                item.findViewById<TextView>(R.id.subtitleTextView)
                    .setTextOrGone(task.secondarySummaryText(requireContext()))

                item.findViewById<ImageView>(R.id.mapImageView).setOnClickListener {
                    // The map button is only visible when the task manager can find coordinates
                    // for the task.
                    baseApplication.showItemOnMap(MapTask(task))
                }
                item.findViewById<ImageView>(R.id.mapImageView)
                    .visibleOrGone(taskManager.canGetLatLonFor(task))
                item.findViewById<ImageView>(R.id.statusImageView)
                    .setImageResource(task.statusImageResource())

                item.findViewById<CircleImageView>(R.id.imageView)
                    .glideBind(task.descriptionImageUrl, null, R.drawable.ic_icon_blank)


                item.findViewById<TextView>(R.id.actionButton).text =
                    getString(if (task.isNotHidden) R.string.task_list_item_swipe_to_hide else R.string.task_list_item_swipe_to_unhide)
                item.findViewById<TextView>(R.id.actionButton)
                    .setBackgroundResource(if (task.isNotHidden) R.color.sr_red else R.color.sr_light_grey)


                item.findViewById<View>(R.id.listItem).setOnClickListener {
                    // Turns off further clicks on this row before opening, so a quick second tap
                    // does not start the task screen twice.
                    it.isClickable = false
                    openTask(task)
                }
                item.findViewById<TextView>(R.id.actionButton).setOnClickListener {
                    // The button's label and colour follow isNotHidden, but hideOrUnhideTask
                    // refuses unresolved tasks.
                    hideOrUnhideTask(task)
                }

                (item as? SwipeRevealLayout)?.let { layout ->
                    it.swipeHelper.bind(layout, task.id)
                }

            }

        }


        setAdapter(taskAdapter!!)

    }

    override fun filterChange() {
        TaskFilterActivity.Builder().apply {
            // The screen starts from the current filter; onSelect replaces it and rebuilds the
            // list immediately.
            this.taskFilter = filter
            onSelect = {
                filter = it
                onUpdatedTasks()
            }
        }.startFrom(this)
    }

    override fun searchChange() {
        onUpdatedTasks()
    }

    /**
     * Keeps non-template tasks whose parent id equals their own id, meaning root tasks. A task
     * with a null id gives null == null, so it is kept too. The user's filter and search text are
     * applied next, then the tasks are sorted.
     */
    fun onUpdatedTasks() {
        val now = Date()
        // Top-level tasks only; templates are excluded
        val tasks = taskManager.getTasks()
                .filter { !it.isTaskTemplate() && (it.id?.let { id -> taskManager.getParentId(id) } == it.id) }
                .let {
                    filter.filter(it)
                }
                .filter { it.matches(search) }
                .sortedWith(
                    compareBy<TaskItem>(
                        {
                            // Booleans sort false first. With exclusive states, the order is:
                            // tasks in no named state, then in progress, then new, then resolved.
                            it.isResolved()
                        },
                        {
                            it.isNew()
                        },
                        {
                            it.isInProgress()
                        }
                    ).thenBy {
                        // Resolved tasks use the negated finish time, so finishes at 2000 and 1000
                        // give keys -2000 and -1000, putting the newest first. In-progress tasks
                        // run from the oldest start, and new tasks follow schedule.startAfter or
                        // now. A missing finish or start time becomes 0. Ties are broken by name,
                        // ignoring case.
                        when {
                            it.isResolved() -> -(it.timeFinished?.time ?: 0L)
                            it.isInProgress() -> it.timeStarted?.time ?: 0L
                            it.isNew() -> it.schedule?.startAfter ?: now
                            else -> 0
                        }
                    }.thenBy { it.name?.lowercase() }
                )

        // A fresh adapter is filled with the sorted tasks before the list is told its data
        // changed.
        setTaskSwipeAndTaskAdapter()
        taskAdapter?.updateItems(tasks)
        notifyDataSetChanged()
    }

    override fun freshDataNeeded() {
        taskManager.refreshTasks()
    }

    /**
     * The count comes from the same filter the list and download use.
     */
    override fun getFilterCount(): Int = filter.count()

    /**
     * The blank TaskItem is placed at index 0, and the sub-text, border and image adapters use
     * indexOf == 0 to tell it apart from the templates.
     */
    private fun createAndOpenNewTask() = arrayOf(
        TaskItem(
            name = getString(R.string.task_start_task_choices_new_task)
        )
    ).plus(taskManager.getNotHiddenTemplateTasks()).toList().let { choices ->

        PickItemActivity.WithChoices(choices).apply {
            title = getString(R.string.task_select_task_choices_label)
            adapter = { it.name ?: getString(R.string.unnamed_task_title) }
            subTextAdapter = {
                if (choices.indexOf(it) == 0) getString(R.string.create_new_task_label)
                else getString(R.string.task_start_task_choices_sub_tasks_count, taskManager.childCount(it))
            }
            imageBorderAdapter = { choices.indexOf(it) != 0 }
            // The blank choice shows the add icon converted to a URL; templates show their own
            // image.
            imageAdapter = { if (choices.indexOf(it) == 0) ContextCompat.getDrawable(requireContext(), R.drawable.icon_add)?.toUrl() else it.descriptionImageUrl }
            matchesText = { it, text -> it.matches(text) }
            onSuccess = {
                chosen.first().let {
                    // A choice whose id is "UNSET" is treated as the blank choice and opens the
                    // editor in create mode with a task from myNewTask. Any other choice opens as
                    // an existing task.
                    if (it.id == "UNSET") taskManager.myNewTask().let {
                        TaskEditActivity.Builder().apply {
                            task = it
                            forCreateTask = true
                        }.startFrom(this@TasksFragment)
                    }
                    else openTask(it)
                }
            }
        }.startFrom(this)
    }

    override fun itemClicked(item: Any?) {
        // The cast throws ClassCastException if the item is not a TaskItem.
        openTask(item as TaskItem)
    }

    fun openTask(taskItem: TaskItem) {

        TaskActivity.startForTask(activity, taskItem)
    }

    private fun handleDownloadButton() {
        // Only the TASKER app ties the download button to login state; other apps keep what
        // onViewCreated set.
        if (baseApplication.app == App.TASKER) {
            downloadButtonLayout.visibleOrGone(persistenceServices.isLoggedIn)
        }
    }

    private fun hideOrUnhideTask(task: TaskItem) {
        // Only resolved tasks can be hidden or unhidden; otherwise a message is shown and no
        // dialog opens.
        if (!task.isResolved()) {
            showSnackBar(getString(R.string.task_label_archiving_task_when_task_is_not_yet_resolved))
            return
        }

        // The hidden state changes only after confirmation, and the list is then rebuilt so the
        // row shows the new state.
        DialogActivity.forConfirmingAction {
            if (task.isNotHidden) {
                taskManager.setHiddenTask(task, true)
                showSnackBar(getString(R.string.task_label_archive_task))
            } else {
                taskManager.setHiddenTask(task, false)
                showSnackBar(getString(R.string.task_label_unarchive_task))
            }
            onUpdatedTasks()
        }.startFrom(this)
    }
}
