/*
 * Lets the user edit a TaskFilter for one task type: a status button group is filled from that
 * type's status enum, and, for patrols only, departments are picked in a separate picker screen.
 * The activity keeps a working copy in filter, and setFilter is the single place that replaces it
 * and redraws the status choices, department text and icon. Statuses stay in the button group
 * while editing and are copied into the filter only when the user confirms, then handed to the
 * Builder's onSelect callback.
 */
package com.pelvovik.srm.operator.android.activity

import android.os.Bundle
import com.pelvovik.core.android.activity.BuiltActivity
import com.pelvovik.core.android.activity.PickItemActivity
import com.pelvovik.core.android.activity.SRBaseActivity
import com.pelvovik.core.android.helper.ButtonGroup
import com.pelvovik.core.android.model.entity.Distress
import com.pelvovik.core.android.model.entity.Patrol
import com.pelvovik.core.android.model.entity.Trip
import com.pelvovik.core.android.model.extensions.stringResource
import com.pelvovik.core.android.model.extensions.statusStringResource
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.join
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.pelvovik.srm.operator.android.R
import com.pelvovik.srm.operator.android.helper.TaskFilter
import kotlinx.android.synthetic.main.activity_operator_task_filter.*

class TaskFilterActivity : BuiltActivity() {

    // Treated as immutable: each edit builds a new instance with copy() and passes it through
    // setFilter, so views and state stay in step.
    private var filter = TaskFilter()

    private lateinit var statusButtonGroup: ButtonGroup

    private val userManager = UserManager.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operator_task_filter)
        appStatePolicy = SRBaseActivity.AppStatePolicy.ALLOW

        // The builder carries the task type, the starting filter and the result callback for this
        // screen.
        val builder = superBuilder as Builder

        backButtonView.setOnClickListener {
            finish()
        }
        resetButton.setOnClickListener {
            // Reset applies a default TaskFilter to the views but does not close the screen or
            // report a result.
            setFilter(TaskFilter())
        }
        updateButton.setOnClickListener {
            returnFilter()
        }

        // Each branch fills the same button group from a different status enum; the adapter turns
        // a choice into its label, and choices hold the enum values themselves.
        when (builder.taskType) {
            TaskFilter.Type.PATROL -> {
                statusButtonGroup = ButtonGroup(this, statusLayout).apply {
                    adapter = { getString((it as Patrol.Status).stringResource()) }
                    choices = Patrol.Status.values().toList()
                }
            }
            TaskFilter.Type.DISTRESS -> {
                statusButtonGroup = ButtonGroup(this, statusLayout).apply {
                    adapter = { getString((it as Distress.Status).stringResource()) }
                    choices = Distress.Status.values().toList()
                }

            }
            TaskFilter.Type.TRIP -> {
                statusButtonGroup = ButtonGroup(this, statusLayout).apply {
                    adapter = { (it as Trip.Status).statusStringResource()?.let { res -> getString(res) } ?: "" }
                    // Only statuses that have a label are offered
                    choices = Trip.Status.values().filter { it.statusStringResource() != null }.toList()
                }
            }
            null -> {}
        }

        // Views tagged "departments" are shown only for patrols, so department picking is
        // reachable only there.
        mainLayout.childrenWithTag("departments").visibleOrGone(builder.taskType == TaskFilter.Type.PATROL)
        departmentsLayout.setOnClickListener { chooseDepartments() }
        departmentsCrossOrArrowIcon.setOnClickListener {
            // The icon works as a toggle, matching the image chosen in setFilter: an arrow opens
            // the picker when no department is set, a cross clears them otherwise.
            if (filter.departments.isEmpty())
                chooseDepartments() else clearDepartments()
        }

        // Runs last because setFilter reads statusButtonGroup, which the when block above assigns.
        setFilter(builder.taskFilter ?: TaskFilter())
    }

    private fun chooseDepartments() {
        // With no departments loaded yet, this requests a refresh and re-enters once on the next
        // departmentsUpdated event instead of opening an empty picker; if the refresh still yields
        // none, the picker is not opened.
        val list = userManager.departments.toList().also {
            if (it.isEmpty()) {
                userManager.refreshDepartments()
                userManager.departmentsUpdated.subscribeOnceUI { if (userManager.departments.isNotEmpty()) chooseDepartments() }
                return
            }
        }
        PickItemActivity.WithChoices(list).apply {
            title = getString(R.string.patrol_definition_filter_select_departments)
            // Entries are pairs of department key and name; those whose key is already in the
            // filter start preselected.
            chosen = list.filter { filter.departments.contains(it.first) }
            matchesText = { a, text -> a.second.contains(text) }
            adapter = { a -> a.second ?: "-" }
            max = 0
            // Only the keys of the picked pairs are stored in the filter.
            onSuccess = { setFilter(filter.copy(departments = chosen.map { it.first })) }
        }.startFrom(this)
    }

    private fun clearDepartments() {
        setFilter(filter.copy(departments = listOf()))
    }

    private fun setFilter(filter: TaskFilter) {
        this.filter = filter
        statusButtonGroup.chosen = filter.chosenStatuses
        // Department keys not found among the loaded departments are dropped by mapNotNull and do
        // not appear in the text.
        departmentsTextView.setTextOrGone(filter.departments.mapNotNull { userManager.departments[it] }.join(glue = ", "))
        departmentsCrossOrArrowIcon.setImageResource(
            if (filter.departments.isEmpty()) R.drawable.icon_arrow_right else R.drawable.icon_close
        )
    }

    private fun returnFilter() {
        // The chosen statuses are read from the button group at this point, because toggling
        // buttons does not update filter.
        val filter = filter.copy(
            chosenStatuses = statusButtonGroup.chosen.map { it as Enum<*> }
        )
        // The callback receives the finished filter after this screen has been asked to close.
        finish()
        (superBuilder as Builder).onSelect(filter)
    }

    class Builder : BuiltActivity.BuilderFor<TaskFilterActivity>(TaskFilterActivity::class.java) {
        var onSelect: (TaskFilter) -> Unit = {}
        var taskType: TaskFilter.Type? = null
        var taskFilter: TaskFilter? = null
    }
}
