/*
 * This screen lets the user edit a TaskFilter and returns the result through the builder's
 * onSelect callback when they leave. Every change goes through setFilter, whether it comes from a
 * button group, a date picker or an item picker. setFilter stores a new copy of the filter and
 * redraws every row from it. Pickers are separate activities started from builders, and each one's
 * onSuccess passes a modified copy to setFilter. Asset and department lists may be empty at first,
 * so the code asks the manager to refresh and subscribes once to its update event before
 * continuing.
 */
package com.pelvovik.core.android.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.ButtonGroup
import com.pelvovik.core.android.helper.TaskFilter
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.entity.Asset
import com.pelvovik.core.android.model.entity.BusinessClient
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.extensions.categoryImageResource
import com.pelvovik.core.android.model.extensions.describe
import com.pelvovik.core.android.model.extensions.statusImageResource
import com.pelvovik.core.android.model.extensions.statusStringResource
import com.pelvovik.core.android.model.extensions.stringResource
import com.pelvovik.core.android.service.AssetManager
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.join
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.toHumanLongDateString
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.pelvovik.core.android.util.visibleOrGone
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.synthetic.main.activity_task_filter.*
import android.os.Bundle

class TaskFilterActivity: BuiltActivity() {
    /**
     * The only state being edited. It is never changed in place; each edit replaces it with a
     * copy, and setFilter re-renders the rows from it.
     */
    private var filter = TaskFilter()
    /**
     * Assigned in onCreate before the first setFilter call. setFilter writes into both groups, so
     * calling it earlier would throw an uninitialized-property error.
     */
    private lateinit var statusButtonGroup: ButtonGroup
    private lateinit var visibilityButtonGroup: ButtonGroup
    private val regionManager = RegionManager.getInstance()
    private val assetManager = AssetManager.instance
    private val userManager = UserManager.getInstance()

    /**
     * The visibility group lists values(), so a new constant adds a button and also needs a branch
     * in stringResource below.
     */
    enum class Visibility {
        SHOW_HIDDEN_TASKS
    }

    /**
     * The activity reads these fields by casting superBuilder. A null taskFilter starts from an
     * empty TaskFilter. hasDateFilter = false hides both date rows.
     */
    class Builder: BuiltActivity.BuilderFor<TaskFilterActivity>(TaskFilterActivity::class.java) {
        var taskFilter: TaskFilter? = null
        var onSelect: (TaskFilter) -> Unit = {}
        var hasDateFilter: Boolean = true
    }

    /**
     * The when is used as an expression, so it must stay exhaustive: a new Visibility constant
     * will not compile until it is mapped here.
     */
    fun Visibility.stringResource() = when(this) {
        Visibility.SHOW_HIDDEN_TASKS -> R.string.visibility_show_hidden_tasks
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_filter)
        appStatePolicy = SRBaseActivity.AppStatePolicy.ALLOW
        // Throws ClassCastException if the activity was launched from any builder other than
        // TaskFilterActivity.Builder.
        val builder = superBuilder as Builder

        backButtonView.setOnClickListener { onBackPressed() }
        // Reset clears every choice, dates included, but keeps the screen open; nothing is
        // delivered until the user leaves.
        resetButton.setOnClickListener { setFilter(TaskFilter()) }
        updateButton.setOnClickListener { updateFilter() }

        statusButtonGroup = ButtonGroup(this, statusLayout)
        // ButtonGroup passes choices as untyped values, hence the casts here and in the onChange
        // handler.
        statusButtonGroup.adapter = { getString((it as TaskItem.Status).stringResource()) }
        statusButtonGroup.choices = TaskItem.Status.values().toList()
        statusButtonGroup.setOnChange {
            setFilter(filter.copy(chosenStatuses = statusButtonGroup.chosen.map { it as TaskItem.Status }))
        }

        visibilityButtonGroup = ButtonGroup(this, visibilityLayout)
        visibilityButtonGroup.adapter = { getString((it as Visibility).stringResource()) }
        visibilityButtonGroup.choices = Visibility.values().toList()
        visibilityButtonGroup.setOnChange {
            setFilter(filter.copy(chosenVisibilities = visibilityButtonGroup.chosen.map { it as Visibility }))
        }

        fromTimeLayout.visibleOrGone(builder.hasDateFilter)
        fromTimeLayout.setOnClickListener { chooseFromDate() }
        fromCrossOrArrowIcon.setOnClickListener {
            // Each icon has two roles. Showing an arrow (nothing set), it opens the picker;
            // showing a cross (value set), it clears the value. setFilter swaps the drawable to
            // match.
            if (filter.fromDate == null) chooseFromDate() else setFilter(filter.copy(fromDate = null))
        }

        toTimeLayout.visibleOrGone(builder.hasDateFilter)
        toTimeLayout.setOnClickListener { chooseToDate() }
        toCrossOrArrowIcon.setOnClickListener {
            if (filter.toDate == null) chooseToDate() else setFilter(filter.copy(toDate = null))
        }

        businessClientsLayout.setOnClickListener { chooseBusinessClients() }
        businessClientsCrossOrArrowIcon.setOnClickListener {
            if (filter.businessClients.isEmpty()) chooseBusinessClients() else clearBusinessClients()
        }

        assetsLayout.setOnClickListener { chooseAssets() }
        assetsCrossOrArrowIcon.setOnClickListener {
            if (filter.chosenAssets.isEmpty()) chooseAssets() else clearAssets()
        }

        // Views tagged "departments" stay hidden while the department list is empty. They are
        // re-checked once when a refresh finishes.
        mainLayout.childrenWithTag("departments").visibleOrGone(userManager.departments.isNotEmpty())
        if (userManager.departments.isEmpty()) {
            userManager.refreshDepartments()
            userManager.departmentsUpdated.subscribeOnceUI {
                mainLayout.childrenWithTag("departments").visibleOrGone(userManager.departments.isNotEmpty())
            }
        }
        departmentsLayout.setOnClickListener { chooseDepartments() }
        departmentsCrossOrArrowIcon.setOnClickListener {
            if (filter.departments.isEmpty()) chooseDepartments() else clearDepartments()
        }

        // Must run after both button groups exist. It fills every row from the incoming filter.
        setFilter(builder.taskFilter ?: TaskFilter())
    }

    /**
     * Back does not discard edits: it delivers the current filter exactly like the update button.
     */
    override fun onBackPressed() {
        updateFilter()
    }

    private fun updateFilter() {
        // finish() only schedules closing, so the callback below still runs with the final filter.
        finish()
        val builder = superBuilder as Builder
        builder.onSelect(filter)
    }

    private fun chooseFromDate() {
        PickDateTimeActivity.Builder().apply {
            pickTime = false
            inPast = true
            date = filter.fromDate
            // Keeps from no later than to. Example: with to on the 10th, picking the 12th as from
            // moves to up to the 12th; picking the 5th leaves to on the 10th. A null to stays
            // null.
            onSuccess = { d ->
                setFilter(filter.copy(
                    fromDate = d,
                    toDate = filter.toDate?.let { if (d > it) d else it }
                ))
            }
        }.startFrom(this)
    }

    private fun chooseToDate() {
        PickDateTimeActivity.Builder().apply {
            pickTime = false
            inPast = true
            date = filter.toDate
            // The mirror rule for the other end. Example: with from on the 12th, picking the 10th
            // as to moves from back to the 10th.
            onSuccess = { d ->
                setFilter(filter.copy(
                    fromDate = filter.fromDate?.let { if (it > d) d else it },
                    toDate = d
                ))
            }
        }.startFrom(this)
    }

    private fun chooseBusinessClients() {
        PickItemActivity.WithChoices<BusinessClient>(regionManager.businessClients).apply {
            title = getString(R.string.select_business_clients_action)
            max = 0
            // Stored ids are turned back into client objects. Ids that regionManager no longer
            // knows are dropped, so they vanish from the filter if the user confirms.
            chosen = filter.businessClients.mapNotNull { regionManager.businessClientWithId(it) }
            matchesText = { it, needle -> it.matches(needle) }
            adapter = { it.name ?: "-" }
            subTextAdapter = { it.businessClientId }
        }.apply {
            onSuccess = {
                setFilter(filter.copy(
                    businessClients = this@apply.chosen.mapNotNull { it.id }
                ))
            }
        }.startFrom(this)
    }

    private fun chooseAssets() {
        // With an empty cache the picker opens only after the next assets update. If that refresh
        // is still empty, the picker opens with no choices.
        if (assetManager.getAssets().isEmpty()) {
            assetManager.refreshAssets()
            assetManager.assetsUpdated.subscribeOnceUI { reallyChooseAssets(assetManager.getAssets()) }
        } else {
            reallyChooseAssets(assetManager.getAssets())
        }
    }

    private fun reallyChooseAssets(assets: List<Asset>) {
        PickItemActivity.WithChoices<Asset>(assets).apply {
            title = getString(R.string.task_filter_select_assets)
            // Preselects cached assets whose id is in the filter. Ids missing from the cache are
            // lost when the user confirms.
            chosen = assetManager.getAssets().filter { it.id in filter.chosenAssets }
            layoutResId = R.layout.list_item_object
            matchesText = { it, needle -> it.matches(needle) }
            // Rows in the current selection get the selected background. The subtitle shows the
            // status, then either the assignee (operator app) or a handover label. The handover
            // label appears only when the asset type requires handover and the asset is not
            // returning. The map icon is always hidden.
            decorator = { item: Asset, view: View ->
                view.setBackgroundColor(ResourcesCompat.getColor(resources, if (item in this@apply.chosen) R.color.picker_item_background_selected else R.color.picker_item_background_unselected, null))
                var assigneeText: String
                val statusText: String = getString(item.statusStringResource())
                assigneeText = ""
                if (BaseApplication.instance.app == App.OPERATOR) {
                    val assignee = item.currentAssignee?.displayName()
                    assigneeText = if (assignee == null) "" else "| $assignee"
                } else {
                    val isReturning = (item.currentStatus == Asset.Status.RETURNING)
                    if (item.type?.handoverRequired == true && !isReturning) {
                        assigneeText = getString(R.string.handover_required_with_pipe_label)
                    }
                }

                view.findViewById<TextView>(R.id.titleTextView).text = item.describe()
                view.findViewById<TextView>(R.id.subtitleTextView).text = getString(R.string.space_seperated_values_label, statusText, assigneeText)
                view.findViewById<CircleImageView>(R.id.imageView).glideBind(item.imageUrl, this@TaskFilterActivity, R.drawable.placeholder_image)
                view.findViewById<ImageView>(R.id.statusImageView).setImageResource(item.statusImageResource())
                view.findViewById<ImageView>(R.id.iconImageView).setImageResource(item.categoryImageResource())
                view.findViewById<ImageView>(R.id.mapImageView).visibleOrGone(false)
            }
        }.apply {
            onSuccess = {
                setFilter(filter.copy(
                    chosenAssets = this@apply.chosen.mapNotNull { it.id }
                ))
            }
        }.startFrom(this)
    }

    private fun clearBusinessClients() {
        setFilter(filter.copy(businessClients = emptyList()))
    }

    private fun clearAssets() {
        setFilter(filter.copy(chosenAssets = emptyList()))
    }

    private fun chooseDepartments() {
        // Each pair holds a department id (first), which is stored in the filter, and a display
        // name (second), which is shown and searched.
        val departments = userManager.departments.toList()

        if (departments.isEmpty()) {
            // departments not loaded yet, refresh them and retry once they arrive
            userManager.refreshDepartments()
            // Every retry refreshes again and subscribes again, so an empty result keeps retrying
            // on each update event.
            userManager.departmentsUpdated.subscribeOnceUI { chooseDepartments() }
            return
        }

        PickItemActivity.WithChoices<Pair<String, String>>(departments).apply {
            title = getString(R.string.patrol_definition_filter_select_departments)
            chosen = departments.filter { it.first in filter.departments }
            matchesText = { (_, name), needle ->
                name.contains(needle)
            }
            adapter = { (_, name) -> name ?: "-" }
            max = 0
            // Stores only the ids of the departments the user confirmed.
            onSuccess = {
                setFilter(filter.copy(
                    departments = chosen.map { it.first }
                ))
            }
        }.startFrom(this)
    }

    private fun clearDepartments() {
        setFilter(filter.copy(departments = emptyList()))
    }

    /**
     * Ids that no longer resolve to a name are left out of the text. They still count as set, so
     * the cross icon shows even when the text is gone.
     */
    private fun setFilter(filter: TaskFilter) {
        this.filter = filter
        fromTimeTextView.setTextOrGone(filter.fromDate?.toHumanLongDateString())
        fromCrossOrArrowIcon.setImageResource(if (filter.fromDate == null) R.drawable.icon_arrow_right else R.drawable.icon_close)
        toTimeTextView.setTextOrGone(filter.toDate?.toHumanLongDateString())
        toCrossOrArrowIcon.setImageResource(if (filter.toDate == null) R.drawable.icon_arrow_right else R.drawable.icon_close)
        statusButtonGroup.chosen = filter.chosenStatuses
        visibilityButtonGroup.chosen = filter.chosenVisibilities

        val businessClientsNames = filter.businessClients.mapNotNull { regionManager.businessClientWithId(it)?.name }
        businessClientsTextView.setTextOrGone(businessClientsNames.join(", "))
        businessClientsCrossOrArrowIcon.setImageResource(if (filter.businessClients.isEmpty()) R.drawable.icon_arrow_right else R.drawable.icon_close)

        // this.filter equals the parameter here because it was assigned above. Asset names are
        // joined with line breaks, while the other rows use commas.
        val assetsNames = assetManager.getAssets().filter { it.id in this.filter.chosenAssets }.mapNotNull { it.name }
        assetsTextView.setTextOrGone(assetsNames.join("\r\n"))
        assetsCrossOrArrowIcon.setImageResource(if (filter.chosenAssets.isEmpty()) R.drawable.icon_arrow_right else R.drawable.icon_close)

        val departmentsNames = filter.departments.mapNotNull { userManager.departments[it] }

        departmentsTextView.setTextOrGone(departmentsNames.join(", "))
        departmentsCrossOrArrowIcon.setImageResource(if (filter.departments.isEmpty()) R.drawable.icon_arrow_right else R.drawable.icon_close)
    }

}
