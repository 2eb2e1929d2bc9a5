/*
 * Lets the user build or change one task as a working copy before saving it. onCreate resolves the
 * task from the Builder and keeps a baseline in originalTask. Every edit produces a new TaskItem,
 * either through TaskItem.copy or a taskManager setter, and passes it to setUpdatedTask, which
 * stores it in task, marks it active in taskManager and redraws the screen. updateUI derives each
 * row's text, its arrow-or-cross icon and the Save button state from task alone. Back compares
 * task with originalTask to decide whether to ask before discarding. Save may submit the task,
 * then passes it to the Builder's onSave and clears the active task.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.ButtonGroup
import com.pelvovik.core.android.helper.LocationsInflater
import com.pelvovik.core.android.helper.StaticData
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.entity.Asset
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.entity.Location
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.model.entity.Surface
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.extensions.categoryImageResource
import com.pelvovik.core.android.model.extensions.describe
import com.pelvovik.core.android.model.extensions.statusImageResource
import com.pelvovik.core.android.model.extensions.statusStringResource
import com.pelvovik.core.android.model.extensions.stringResource
import com.pelvovik.core.android.service.AssetManager
import com.pelvovik.core.android.service.MediaManager
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.markRequired
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.toHumanLongTimeDateString
import com.pelvovik.core.android.util.typeclasses.subscribeOnce
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.pelvovik.core.android.util.visibleOrGone
import de.hdodenhof.circleimageview.CircleImageView
import com.pelvovik.core.android.util.DateUtil
import kotlinx.android.synthetic.main.activity_task_edit.*

class TaskEditActivity : BuiltActivity() {

    // Baseline for change detection; the Back handler and the Save button state both compare task
    // against it with ==.
    private lateinit var originalTask: TaskItem
    // Working copy shown on screen; it is replaced, never mutated, by each edit and must be set
    // before updateUI runs.
    internal lateinit var task: TaskItem

    private val app = BaseApplication.instance.app

    internal val taskManager: TaskManager = TaskManager.getInstance()
    private val mediaManager: MediaManager = MediaManager.getInstance()
    private val regionManager: RegionManager = RegionManager.getInstance()
    private val userManager: UserManager = UserManager.getInstance()
    private val assetManager: AssetManager = AssetManager.instance

    // Localized labels for the two scan-start toggles; index 0 maps to scanAutoStart and index 1
    // to scanStartOnly in both updateUI and editStarterOptions.
    private lateinit var starterOptions: List<String>

    // Created in bindEditActions, which onCreate calls before the first updateUI reads chosen from
    // it.
    private lateinit var starterOptionsGroup: ButtonGroup

    // Launch options read back through superBuilder in onCreate, updateUI, the template copy,
    // editAsset and submitTask; task takes precedence over taskId.
    class Builder : BuiltActivity.BuilderFor<TaskEditActivity>(TaskEditActivity::class.java) {
        var taskId: String? = null

        var task: TaskItem? = null

        var forCreateTask: Boolean = false
        var isAssetTask: Boolean = false
        /**
         * Follow-up and asset tasks label Save as done, are not submitted by submitTask and only
         * reach the caller through onSave.
         */
        var isFollowUpTask: Boolean = false

        /**
         * Receives the final task when Save is pressed, after any submission.
         */
        var onSave: ((TaskItem) -> Unit)? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Requests fresh task data before the screen is built, so lookups such as getTaskWithId
        // below can use it.
        taskManager.refreshTasks()

        setContentView(R.layout.activity_task_edit)

        backButton.setOnClickListener {
            onBackPressed()
        }

        appStatePolicy = SRBaseActivity.AppStatePolicy.ALLOW

        val scanAutoStart = getString(R.string.auto_start_title)
        val scanStartOnly = getString(R.string.task_edit_scan_start_only)
        // Order matters: updateUI and editStarterOptions index this list by position.
        starterOptions = listOf(scanAutoStart, scanStartOnly)

        DebugActivity.bindIfEnabledTo(this, navTextView)

        copyButton.setOnClickListener {
            createTaskFromTemplate()
        }

        saveButton.setOnClickListener {
            submitTask()
        }

        val user = PersistenceServices.getInstance().user

        // The template checkbox row is shown only to managers and higher or to customers and
        // clients; a null user hides it.
        isTemplateLayout.visibleOrGone(user?.isManagerOrHigher == true || user?.isCustomerOrClient == true)

        val reducedTaskCreationInputs = BaseApplication.instance.appFlags.reducedTaskCreationInputs

        // The reduced-inputs flag hides these rows; when the flag is off they are shown.
        siteLayout.visibleOrGone(!reducedTaskCreationInputs)
        siteDivider.visibleOrGone(!reducedTaskCreationInputs)
        assigneeLayout.visibleOrGone(!reducedTaskCreationInputs)
        assigneeDivider.visibleOrGone(!reducedTaskCreationInputs)
        startAfterLayout.visibleOrGone(!reducedTaskCreationInputs)
        endBeforeLayout.visibleOrGone(!reducedTaskCreationInputs)
        expectedDurationLayout.visibleOrGone(!reducedTaskCreationInputs)
        scheduleDivider.visibleOrGone(!reducedTaskCreationInputs)
        assetLayout.visibleOrGone(!reducedTaskCreationInputs)
        assetDivider.visibleOrGone(!reducedTaskCreationInputs)

        // Must run before the first updateUI, because it creates starterOptionsGroup, which
        // updateUI reads.
        bindEditActions()

        val builder = superBuilder as Builder

        // Resolves the id from the passed task first, then from taskId; with neither set the
        // screen cannot open and throws.
        val taskId = builder.task?.id ?: builder.taskId ?: throw Exception("No task ID.")
        // A passed task is used as is; otherwise the id is looked up in taskManager, and a failed
        // lookup throws.
        val task = builder.task ?: taskManager.getTaskWithId(taskId) ?: throw Exception("No task.")

        originalTask = task
        // The baseline becomes whatever mostRecentVersionOf returns for the loaded task, replacing
        // the value just assigned.
        originalTask = taskManager.mostRecentVersionOf(task)

        saveButton.text = getString(
            if (builder.isFollowUpTask || builder.isAssetTask)
                R.string.done_action else R.string.save_action
        )

        // Follow-up tasks drop the scan code, site and schedule rows, in addition to any rows the
        // reduced-inputs flag already hid.
        if (builder.isFollowUpTask) {
            mainLayout.childrenWithTag("starterCode").visibleOrGone(false)
            siteLayout.visibleOrGone(false)
            siteDivider.visibleOrGone(false)
            startAfterLayout.visibleOrGone(false)
            endBeforeLayout.visibleOrGone(false)
            expectedDurationLayout.visibleOrGone(false)
            scheduleDivider.visibleOrGone(false)
        }

        if (builder.isAssetTask) {
            // For asset tasks the asset cannot be cleared or changed; editAsset also returns early
            // in this case.
            assetCrossOrArrowIcon.visibleOrGone(false)
        }

        // Starts with task equal to the baseline, so Save is disabled until something changes.
        setUpdatedTask(originalTask)
    }

    override fun onResume() {
        super.onResume()

        // Redraws on every resume, which covers returning from the picker and editor activities.
        updateUI()
    }

    override fun onBackPressed() {
        // No changes: clears the active task and closes without asking.
        if (task == originalTask) {
            taskManager.setActiveTask(null)
            finish()
            return
        }

        val dialogBuilder = DialogActivity.OldBuilder()
        dialogBuilder.title = getString(R.string.discard_changes_label)
        dialogBuilder.message = getString(R.string.task_edit_label_label_confirmation_label)
        dialogBuilder.negativeString = getString(R.string.cancel_action)
        dialogBuilder.negativeAction = { }
        dialogBuilder.positiveString = getString(R.string.continue_action)
        // Confirmed discard clears the active task, finishes any child started with the
        // built-activity request code, then closes this screen.
        dialogBuilder.positiveAction = {
            taskManager.setActiveTask(null)
            finishActivity(BuiltActivity.BUILT_ACTIVITY)
            finish()
        }
        dialogBuilder.backAllowed = true
        dialogBuilder.startFrom(this)
    }

    // Single entry point for copy-based edits: it stores the new working copy, publishes it as the
    // active task and schedules a redraw.
    internal fun setUpdatedTask(updatedTask: TaskItem) {
        task = updatedTask

        taskManager.setActiveTask(updatedTask)

        // runOnUiThread runs the block immediately on the main thread and otherwise posts it, so
        // callbacks from any thread can call this method.
        runOnUiThread {
            updateUI()
        }
    }

    // Rebuilds every row from task; it holds no state of its own, so calling it repeatedly is
    // harmless.
    private fun updateUI() {
        val builder = superBuilder as Builder

        navTextView
            .setText(
                if (builder.forCreateTask) R.string.create_task_label else R.string.task_edit_screen_label
            )

        // The copy-from-template button appears only while creating a task and only if at least
        // one non-hidden template exists.
        copyButton.visibleOrGone(taskManager.getNotHiddenTemplateTasks().isNotEmpty() && builder.forCreateTask)

        // name

        nameTextView.setTextOrGone(task.name)

        // description

        descriptionTextView.setTextOrGone(task.description)
        // Each row's trailing icon shows an arrow when the field is empty and a cross when it is
        // set; the click handlers in bindEditActions use the same test to choose between editing
        // and clearing.
        descriptionCrossOrArrowIcon.setImageResource(
            if (task.description.isNullOrEmpty()) R.drawable.icon_arrow_right else R.drawable.icon_close
        )

        // Image

        imageView.glideBind(task.descriptionImageUrl, this, R.drawable.placeholder_image)
        imageCrossOrArrowIcon.setImageResource(
            if (task.descriptionImageUrl.isNullOrEmpty()) R.drawable.icon_arrow_right
            else R.drawable.icon_close
        )

        // With no image, tapping the preview behaves like tapping the row, which opens the image
        // picker.
        if (task.descriptionImageUrl == null) {
            imageView.setOnClickListener { imageLayout.performClick() }
        }

        // site

        siteTextView.setTextOrGone(regionManager.siteWithId(task.siteId)?.name)
        // orEmpty turns a null siteId into an empty string, so null and empty both show the arrow.
        siteCrossOrArrowIcon.setImageResource(
            if (task.siteId.orEmpty().isEmpty()) R.drawable.icon_arrow_right else R.drawable.icon_close
        )

        // type

        val type = taskManager.taskTypes.firstOrNull { it.id == task.taskTypeID }
        // Type and category names are looked up by id in loaded lists; an id not found in the list
        // hides the text.
        taskTypeTextView.setTextOrGone(type?.typeName)

        // category

        val category = StaticData.instance.services.firstOrNull { it.id == task.taskCategory }
        taskCategoryTextView.setTextOrGone(category?.name)

        // severity

        severityTextView.setTextOrGone(task.severity)

        severityRatingTextView.setTextOrGone(task.severityRating?.let { getString(it.stringResource()) })

        // Severity rows hide only for NOT_RATED; a null rating differs from NOT_RATED, so the rows
        // stay visible with an empty rating text.
        mainLayout.childrenWithTag("severity").visibleOrGone(task.severityRating != Event.General.SeverityRating.NOT_RATED)

        // assignee

        val assignee = task.assigneeId?.let { userManager.getUserNameWithId(it) }
        assigneeTextView.setTextOrGone(assignee)

        // asset

        task.assetId?.let {
            // The asset name is filled in asynchronously, and only on success; on failure the text
            // keeps its earlier value.
            assetManager
                .getAssetWithId(it)
                ?.subscribeOnceUI { result -> result
                    .onSuccess { asset -> assetTextView.setTextOrGone(asset.describe()) }
                }
        }

        // The text is visible only while assetId is set; its value is filled in once the
        // asynchronous lookup succeeds.
        assetTextView.visibleOrGone(!task.assetId.isNullOrBlank())
        assetCrossOrArrowIcon.setImageResource(
            if (task.assetId.isNullOrBlank()) R.drawable.icon_arrow_right else R.drawable.icon_close
        )

        // code

        val hasStarterCode = !task.scanCode.isNullOrBlank()
        // The code itself is never displayed, only a fixed "code is set" label.
        starterCodeTextView.setTextOrGone(if (hasStarterCode) {
            getString(R.string.task_edit_code_is_set)
        } else null)
        starterCodeCrossOrArrowIcon.setImageResource(
            if (!hasStarterCode) R.drawable.icon_arrow_right else R.drawable.icon_close
        )
        starterOptionsLayout.visibleOrGone(hasStarterCode)
        // Rebuilds the toggle selection from the task flags; for example scanAutoStart true and
        // scanStartOnly null gives a list holding only the first label.
        starterOptionsGroup.chosen = listOfNotNull(
            if (task.scanAutoStart == true) starterOptions[0] else null,
            if (task.scanStartOnly == true) starterOptions[1] else null,
        )

        // checklist

        checklistTextView.setTextOrGone(getString(
            R.string.checklist_items_no_label,
            task.evidence?.count { it.type == TaskItem.Evidence.Type.CHECKBOX } ?: 0
        ))
        // The checklist counts only CHECKBOX items, while evidence counts all others; for example
        // three checkboxes and two other items show 3 and 2. With no items at all, evidence uses a
        // separate "no items" string.
        evidenceTextView.setTextOrGone(
            if (task.evidence.isNullOrEmpty()) getString(R.string.evidence_items_no_label)
            else getString(
                R.string.evidence_items_plural_label,
                task.evidence?.count { it.type != TaskItem.Evidence.Type.CHECKBOX } ?: 0
            )
        )

        // times

        startAfterTextView.setTextOrGone(task.schedule?.startAfter?.toHumanLongTimeDateString())
        startAfterCrossOrArrowIcon.setImageResource(
            if (task.schedule?.startAfter == null) R.drawable.icon_arrow_right else R.drawable.icon_close
        )

        endBeforeTextView.setTextOrGone(task.schedule?.finishBefore?.toHumanLongTimeDateString())
        endBeforeCrossOrArrowIcon.setImageResource(
            if (task.schedule?.finishBefore == null) R.drawable.icon_arrow_right else R.drawable.icon_close
        )
        expectedDurationTextView.setTextOrGone(DateUtil.humanDurationString(task.expectedDuration?.toLong()))
        expectedDurationCrossOrArrowIcon.setImageResource(
            if (task.expectedDuration == null) R.drawable.icon_arrow_right else R.drawable.icon_close
        )

        // location

        val severity = task.surfaceId?.let { taskManager.getMapWithId(it) }
        val locationText = severity?.name ?: getString(R.string.map_title)
        // A null surfaceV is treated as -100.0, which fails the > -99.0 test, so the location row
        // is hidden. For example, surfaceV 12.5 shows the surface name, or the map title if no
        // surface was found.
        val position = if ((task.surfaceV ?: -100.0) > -99.0) locationText else null
        locationTextView.setTextOrGone(position)
        locationCrossOrArrowIcon.setImageResource(
            if (position == null) R.drawable.icon_arrow_right else R.drawable.icon_close
        )

        // task template

        isTemplateCheckbox.isChecked = task.isTaskTemplate()

        // Save requires a valid task that differs from the baseline.
        saveButton.isEnabled = task.isValid() && task != originalTask

        // required fields

        nameKeyTextView.markRequired()
        // Marks the fields that must be filled in.
        taskTypeKeyTextView.markRequired()
        taskCategoryKeyTextView.markRequired()
    }

    // Lets the user start from a non-hidden template instead of filling fields by hand.
    private fun createTaskFromTemplate() {
        val tasks = taskManager.getNotHiddenTemplateTasks()

        val pickTaskDialog = PickItemActivity.WithChoices(tasks)

        pickTaskDialog.title = getString(R.string.task_start_task_choices_label)
        pickTaskDialog.adapter = { it.name ?: getString(R.string.unnamed_task_title) }
        // Each choice is labelled with its child task count from taskManager.
        pickTaskDialog.subTextAdapter = {
            getString(R.string.task_start_task_choices_sub_tasks_count, taskManager.childCount(it))
        }
        pickTaskDialog.imageAdapter = { it.descriptionImageUrl }
        pickTaskDialog.matchesText = { item, text -> item.name?.contains(text, ignoreCase = true) == true }
        // The first chosen template is copied through taskManager and replaces the working copy
        // wholesale, discarding earlier edits.
        pickTaskDialog.onSuccess = {
            val builder = superBuilder as Builder

            var template = taskManager.copyTaskFromTemplate(pickTaskDialog.chosen.first())

            if (builder.isAssetTask) {
                // For asset tasks the current asset id is carried over, because the asset row
                // cannot be edited on this screen.
                template = template.copy(assetId = task.assetId)
            }

            setUpdatedTask(template)
        }

        pickTaskDialog.startFrom(this)
    }

    // Wires every row. Rows with a clear action toggle on the same empty test that updateUI uses
    // to pick the icon.
    private fun bindEditActions() {
        nameLayout.setOnClickListener {
            editName()
        }

        descriptionLayout.setOnClickListener {
            editDescription()
        }
        descriptionCrossOrArrowIcon.setOnClickListener {
            if (task.description.isNullOrBlank()) editDescription() else deleteDescription()
        }

        imageLayout.setOnClickListener {
            editImage()
        }
        imageCrossOrArrowIcon.setOnClickListener {
            if (task.descriptionImageUrl.isNullOrBlank()) editImage() else deleteImage()
        }

        siteLayout.setOnClickListener {
            editSite()
        }
        siteCrossOrArrowIcon.setOnClickListener {
            if (task.siteId.isNullOrBlank()) editSite() else deleteSite()
        }

        taskTypeLayout.setOnClickListener {
            editTaskType()
        }

        taskCategoryLayout.setOnClickListener {
            editTaskCategory()
        }

        severityLayout.setOnClickListener {
            editSeverity()
        }
        severityRatingLayout.setOnClickListener {
            editSeverityRating()
        }

        assigneeLayout.setOnClickListener {
            editAssignee()
        }

        assetLayout.setOnClickListener {
            editAsset()
        }
        assetCrossOrArrowIcon.setOnClickListener {
            if (task.assetId.isNullOrBlank()) editAsset() else deleteAsset()
        }

        starterCodeLayout.setOnClickListener {
            editScanCode()
        }
        starterCodeCrossOrArrowIcon.setOnClickListener {
            if (task.scanCode.isNullOrBlank()) editScanCode() else deleteScanCode()
        }

        // Hides all children of mainLayout tagged starterCode; onCreate hides the same group again
        // for follow-up tasks.
        mainLayout.childrenWithTag("starterCode").visibleOrGone(false)

        // Any change to the toggle selection is written back to the task through
        // editStarterOptions.
        starterOptionsGroup = ButtonGroup(this, starterOptionsLayout).apply {
            choices = starterOptions
            setOnChange {
                editStarterOptions()
            }
        }

        checklistLayout.setOnClickListener {
            editChecklist()
        }
        evidenceLayout.setOnClickListener {
            editEvidence()
        }
        startAfterLayout.setOnClickListener {
            editStartAfter()
        }
        startAfterCrossOrArrowIcon.setOnClickListener {
            if (task.schedule?.startAfter == null) editStartAfter() else deleteStartAfter()
        }
        endBeforeLayout.setOnClickListener {
            editEndBefore()
        }
        endBeforeCrossOrArrowIcon.setOnClickListener {
            if (task.schedule?.finishBefore == null) editEndBefore() else deleteEndBefore()
        }
        expectedDurationLayout.setOnClickListener {
            editExpectedDuration()
        }
        expectedDurationCrossOrArrowIcon.setOnClickListener {
            if (task.expectedDuration == null) editExpectedDuration() else deleteExpectedDuration()
        }

        locationLayout.setOnClickListener {
            editLocation()
        }
        locationCrossOrArrowIcon.setOnClickListener {
            // This branch tests surfaceU, while the location row's display tests surfaceV.
            if (task.surfaceU == null) editLocation() else deleteLocation()
        }

        // The listener also fires when updateUI sets isChecked to a different value, which
        // produces an edit equal to the current flag.
        isTemplateCheckbox.setOnCheckedChangeListener { _, checked ->
            editIsTemplate(checked)
        }
    }

    //region Edit Actions

    // name

    private fun editName() {
        // The "unnamed" placeholder is shown as an empty field, so it is not edited as if it were
        // a real name.
        val title = if (task.name == getString(R.string.unnamed_task_title)) "" else task.name.orEmpty()
        val editName = EditItemActivity.forLongString(R.string.title_label, title, 50)

        editName.onSave = { name -> setUpdatedTask(task.copy(name = name)) }

        editName.startFrom(this)
    }

    // description

    private fun editDescription() {
        val editDescription = EditItemActivity.forLongString(
            R.string.task_edit_task_description_label,
            task.description.orEmpty(),
            5000
        )

        // An empty result stores null rather than an empty string, so the row hides and shows the
        // arrow again.
        editDescription.onSave = { text ->
            if (text.isEmpty()) {
                setUpdatedTask(task.copy(description = null))
            } else {
                setUpdatedTask(task.copy(description = text))
            }
        }

        editDescription.startFrom(this)
    }

    private fun deleteDescription() {
        setUpdatedTask(task.copy(description = null))
    }

    // Image

    private fun editImage() {
        val pickImage = PickImageActivity.Builder()
        pickImage.cropAsSquareNotRectangle = true
        // The callback receives the picked image, uploads it through mediaManager and stores the
        // returned URL straight away.
        pickImage.outputString = {
            val newImageUrl = mediaManager.getUrlAndUploadImage(it, MediaManager.Service.TASK)
            setUpdatedTask(task.copy(descriptionImageUrl = newImageUrl))
        }

        pickImage.startFrom(this)
    }

    private fun deleteImage() {
        setUpdatedTask(task.copy(descriptionImageUrl = null))
    }

    // type

    private fun editTaskType() {
        // If task types are not loaded yet, it asks for a refresh and opens the picker once, when
        // the next update arrives.
        if (taskManager.taskTypes.isEmpty()) {
            taskManager.refreshTaskTypes()

            taskManager.taskTypesUpdated.subscribeOnce { reallyEditTaskType() }
        } else {
            reallyEditTaskType()
        }
    }

    private fun reallyEditTaskType() {
        // Without a category nothing opens, because types are filtered by category; a user must
        // pick a category first.
        val taskCategory = task.taskCategory ?: return

        val types = taskManager.taskTypes.filter { it.category == taskCategory }

        val taskTypeDialog = PickItemActivity.WithChoices(types)

        taskTypeDialog.adapter = { it.typeName.orEmpty() }
        taskTypeDialog.matchesText = { type, text -> type.typeName?.contains(text, ignoreCase = true) == true }
        taskTypeDialog.title = getString(R.string.task_type_choices_label)
        // Stores only the id of the single chosen type.
        taskTypeDialog.onSuccess = {
            val chosen = taskTypeDialog.chosen[0].id
            setUpdatedTask(task.copy(taskTypeID = chosen))
        }

        taskTypeDialog.startFrom(this)
    }

    // severity

    private fun editSeverity() {
        val severity = EditItemActivity.forLongString(
            R.string.severity_description_title,
            task.severity.orEmpty(),
            50
        )

        severity.onSave = { string ->
            setUpdatedTask(task.copy(severity = string))
        }

        severity.startFrom(this)
    }

    private fun editSeverityRating() {
        // Every SeverityRating value is offered, including NOT_RATED.
        val values = Event.General.SeverityRating.values().toList()

        val popup = PickItemActivity.WithChoices(values)

        popup.title = getString(R.string.title_incident_report_severity_rating)
        popup.adapter = { getString(it.stringResource()) }
        popup.closeOnSelectSingle = false

        // Preselects the current rating when one is set; a null rating starts with no selection.
        val chosen = if (task.severityRating != null) listOf(task.severityRating ?: Event.General.SeverityRating.NOT_RATED) else emptyList()
        popup.chosen = chosen

        // Reads the first checked entry from the picker passed to the callback and casts it back
        // to the enum.
        popup.onSuccess = { picker ->
            setUpdatedTask(task.copy(severityRating = picker.checked[0] as Event.General.SeverityRating))
        }

        popup.startFrom(this)
    }

    // category

    private fun editTaskCategory() {
        // Offers only task services that also appear in the user's own services, matched by
        // service name against the StaticData id.
        val services = StaticData.instance.services.filter { it.isTask == true }

        val userServices = PersistenceServices.getInstance().user?.details?.services.orEmpty()

        val materialDialog = PickItemActivity.WithChoices(
            services.filter { service -> userServices.any { it.name == service.id } }
        )

        materialDialog.adapter = { it.name.orEmpty() }
        materialDialog.matchesText = { service, text -> service.name?.contains(text, ignoreCase = true) == true }
        materialDialog.title = getString(R.string.task_category_action)
        materialDialog.onSuccess = {
            val chosen = materialDialog.chosen[0].id
            setUpdatedTask(task.copy(taskCategory = chosen))
        }

        materialDialog.startFrom(this)
    }

    // site/client

    private fun editSite() {
        val info = PickItemActivity.WithChoices(regionManager.sites)

        info.title = getString(R.string.select_site_action)
        info.matchesText = { site, text -> site.name?.contains(text, ignoreCase = true) == true }
        info.adapter = { it.name.orEmpty() }
        // The client name comes from the site itself, else from regionManager by the site's id; if
        // both are null there is no subtitle.
        info.subTextAdapter = {
            it.businessClient?.name ?: regionManager.businessClientWithId(it.id)?.name
        }
        // The site change goes through taskManager.setTaskSite, whose returned task becomes the
        // working copy.
        info.onSuccess = {
            setUpdatedTask(taskManager.setTaskSite(task, info.chosen[0].id))
        }

        info.startFrom(this)
    }

    private fun deleteSite() {
        setUpdatedTask(taskManager.setTaskSite(task, null))
    }

    // assignee

    private fun editDeleteOrWarnAboutAssignee() {
        // Picks one of three outcomes: no assignee opens the picker; a root task that is not
        // resolved only shows a warning; any other task has its assignee cleared.
        when {
            task.assigneeId == null ->
                editAssignee()

            taskManager.isRootTask(task) && !task.isResolved() ->
                showSnackBar(R.string.task_edit_remove_assignee_warning)

            else ->
                deleteAssignee()
        }
    }

    private fun editAssignee() {
        // Candidates are filtered by category in reallyEditAssignee, so without a category nothing
        // opens.
        if (task.taskCategory == null) return

        // Fetches users each time the picker opens; a failed fetch opens nothing.
        NetworkServices.getInstance().usersAPI
            .getUsers(emptyList())
            .subscribeOnceUI { it.onSuccess { users -> reallyEditAssignee(users) } }
    }

    private fun deleteAsset() {
        setUpdatedTask(task.copy(assetId = null))
    }

    // asset

    private fun editAsset() {
        val builder = superBuilder as Builder

        // Asset tasks keep the asset they were created for.
        if (builder.isAssetTask)
            return

        // Same lazy-load pattern as task types: refresh, then open once the next update is
        // delivered on the UI thread.
        if (assetManager.getAssets().isEmpty()) {
            assetManager.refreshAssets()
            assetManager.assetsUpdated.subscribeOnceUI {
                reallyEditAsset(assetManager.getAssets())
            }
        } else {
            reallyEditAsset(assetManager.getAssets())
        }
    }

    private fun reallyEditAsset(assets: List<Asset>) {
        val picker = PickItemActivity.WithChoices(assets)

        picker.title = getString(R.string.task_edit_select_asset)

        picker.layoutResId = R.layout.list_item_object

        picker.matchesText = { asset, text -> asset.describe()?.contains(text, ignoreCase = true) == true }

        // Draws each row. The background reflects the current selection, and the subtitle joins
        // the status text with a handover note.
        picker.decorator = { item, view ->
            val background = ResourcesCompat.getColor(
                resources,
                if (item in picker.chosen) R.color.picker_item_background_selected
                else R.color.picker_item_background_unselected,
                null
            )
            view.setBackgroundColor(background)

            val statusText = getString(item.statusStringResource())
            val handoverText = when {
                // In the OPERATOR app the note is the current assignee's name behind a pipe.
                // Otherwise it is empty for returning assets or types not requiring handover, and
                // a "handover required" label in all other cases.
                BaseApplication.instance.app == App.OPERATOR ->
                    item.currentAssignee?.displayName()?.let { "| $it" }.orEmpty()

                (item.currentStatus == Asset.Status.RETURNING || item.type?.handoverRequired != true) -> ""

                else -> getString(R.string.handover_required_with_pipe_label)
            }

            view.findViewById<TextView>(R.id.titleTextView).text = item.describe()
            view.findViewById<TextView>(R.id.subtitleTextView).text = getString(
                R.string.space_seperated_values_label,
                statusText,
                handoverText
            )

            view.findViewById<CircleImageView>(R.id.imageView).glideBind(item.imageUrl, this, R.drawable.placeholder_image)
            view.findViewById<ImageView>(R.id.statusImageView).setImageResource(item.statusImageResource())
            view.findViewById<ImageView>(R.id.iconImageView).setImageResource(item.categoryImageResource())

            view.findViewById<ImageView>(R.id.mapImageView).visibleOrGone(false)
        }
        // Stores only the chosen asset's id; the name is resolved again in updateUI.
        picker.onSuccess = {
            setUpdatedTask(task.copy(assetId = picker.chosen[0].id))
        }

        picker.startFrom(this)
    }

    internal fun reallyEditAssignee(users: List<User>) {
        // Only the CLEANING and MAINTENANCE categories have candidates, each filtered by the
        // matching skill; any other category yields an empty list.
        val list = when (task.taskCategory) {
            "CLEANING" -> users.filter { it.hasCleaning() }
            "MAINTENANCE" -> users.filter { it.hasGeneralMaintenance() }
            else -> listOf()
        }

        val materialDialog = PickItemActivity.WithChoices(list)
        materialDialog.title = getString(R.string.select_assignee_action)
        materialDialog.matchesText = { user, text -> user.displayName()?.contains(text, ignoreCase = true) == true }
        materialDialog.adapter = { it.displayName() }
        materialDialog.subTextAdapter = { getString(it.statusStringResource()) }
        materialDialog.imageAdapter = { it.general?.photoUrl }
        // Applies the choice through taskManager and redraws with updateUI; this path does not
        // reassign task.
        materialDialog.onSuccess = {
            taskManager.setTaskAssignee(task, materialDialog.chosen[0].id)
            updateUI()
        }

        materialDialog.startFrom(this)
    }

    private fun deleteAssignee() {
        taskManager.setTaskAssignee(task, null)
        updateUI()
    }

    private fun editScanCode() {
        barcodeLauncherHandler.launch(getString(R.string.task_edit_starter_code))
    }

    // Created as a property initializer, so the launcher exists from construction, before onCreate
    // runs.
    private val barcodeLauncherHandler = BarcodeScannerActivity.launcherAndHandler(this) {
        it?.onSuccess { code -> onScanned(code) }
        // A scan error is shown as a snackbar; if the error has no message the text is empty.
        it?.onError { error -> showSnackBar(error.localizedMessage.orEmpty()) }
    }

    // Stores the scanned code through taskManager, then redraws without reassigning task.
    internal fun onScanned(code: String) {
        taskManager.setTaskScanCode(task, code)
        updateUI()
    }

    private fun deleteScanCode() {
        taskManager.setTaskScanCode(task, null)
        updateUI()
    }

    // Maps the group's selected labels back to the two flags by position in starterOptions.
    private fun editStarterOptions() {
        val autoStart = starterOptionsGroup.chosen.contains(starterOptions[0])
        val startOnly = starterOptionsGroup.chosen.contains(starterOptions[1])

        taskManager.setTaskScanAutoStartAndStartOnly(task, autoStart, startOnly)
        updateUI()
    }

    private fun editChecklist() {
        // The editor receives the full evidence list; on save it is split so that only checkbox
        // items come from the editor.
        val editChecklist = EditListActivity.forChecklist(task.evidenceList)
        // Keeps all non-checkbox items and appends the edited checklist, so evidence is listed
        // before checklist items in the new list.
        editChecklist.onSave = {
            val updatedChecklistAndEvidence = task
                .evidenceList
                .filter { it.type != TaskItem.Evidence.Type.CHECKBOX } + editChecklist.list

            setUpdatedTask(task.copy(evidence = updatedChecklistAndEvidence))
        }

        editChecklist.startFrom(this)
    }

    private fun editEvidence() {
        // Only non-checkbox items are edited here.
        val editEvidence = EditListActivity.forEvidence(
            task.evidenceList.filter { it.type != TaskItem.Evidence.Type.CHECKBOX }
        )
        // The mirror of the checklist merge: existing checkboxes are kept first and the edited
        // evidence follows them.
        editEvidence.onSave = {
            val updatedChecklistAndEvidence = task
                .evidenceList
                .filter { it.type == TaskItem.Evidence.Type.CHECKBOX } + editEvidence.list

            setUpdatedTask(task.copy(evidence = updatedChecklistAndEvidence))
        }

        editEvidence.startFrom(this)
    }

    private fun editStartAfter() {
        val editStartAfter = PickDateTimeActivity.Builder()
        // The picker does not allow times in the past.
        editStartAfter.inPast = false
        editStartAfter.date = task.schedule?.startAfter
        // Rejects a start later than the current finish, for example a finish at 10:00 with a
        // chosen start of 11:00. An equal time passes, because before() is strict.
        editStartAfter.onSuccess = { date ->
            if (task.schedule?.finishBefore?.before(date) == true) {
                showSnackBar(R.string.error_chosen_start_time_is_after_finish_time)
            } else {
                setUpdatedTask(taskManager.setTaskStartAfter(task, date))
            }
        }

        editStartAfter.startFrom(this)
    }

    private fun deleteStartAfter() {
        setUpdatedTask(taskManager.setTaskStartAfter(task, null))
    }

    private fun editEndBefore() {
        val editEndBefore = PickDateTimeActivity.Builder()
        editEndBefore.inPast = false
        editEndBefore.date = task.schedule?.finishBefore
        // Rejects a finish earlier than the current start; a null start accepts any finish.
        editEndBefore.onSuccess = { date ->
            if (task.schedule?.startAfter?.after(date) == true) {
                showSnackBar(R.string.error_chosen_finish_time_is_before_start_time)
            } else {
                setUpdatedTask(taskManager.setTaskEndBefore(task, date))
            }
        }

        editEndBefore.startFrom(this)
    }

    private fun deleteEndBefore() {
        setUpdatedTask(taskManager.setTaskEndBefore(task, null))
    }

    private fun editExpectedDuration() {
        val editExpectedDuration = PickDurationActivity.Builder()
        // With no duration set, the picker starts at zero seconds.
        editExpectedDuration.seconds = task.expectedDuration ?: 0
        editExpectedDuration.onSuccess = { seconds ->
            setUpdatedTask(taskManager.setTaskExpectedDuration(task, seconds))
        }

        editExpectedDuration.startFrom(this)
    }

    private fun deleteExpectedDuration() {
        setUpdatedTask(taskManager.setTaskExpectedDuration(task, null))
    }

    private fun editIsTemplate(isTemplate: Boolean) {
        setUpdatedTask(task.copy(isTemplate = isTemplate))
    }

    private fun editLocation() {
        // The current pin is built from surfaceV and surfaceU, in that argument order.
        val point = Point(task.surfaceV, task.surfaceU)

        val location = Location(
            point = point
        )

        val pinDrop = PinDropActivity.Builder()
        pinDrop.mode = LocationsInflater.Mode.INCIDENT
        pinDrop.selectedSurface = task.surfaceId?.let { taskManager.getMapWithId(it) }

        // The pin is preselected only when the task already has a location.
        if (task.hasLocation()) {
            pinDrop.locations = listOf(location)
        }

        // With no point chosen the save does nothing. A surface without an id stores geographic
        // coordinates; otherwise the point's longitude and latitude are stored as u and v on that
        // surface, and only when both are present.
        pinDrop.saveAction = saveAction@{ locations, surface ->
            val choice = locations.firstOrNull()?.point ?: return@saveAction
            if (surface.id == null) {
                updateLocation(choice)
            } else {
                choice.longitude?.let { u ->
                    choice.latitude?.let { v ->
                        updateImageCoordinates(surface, u, v)
                    }
                }
            }
        }

        pinDrop.startFrom(this)
    }

    private fun deleteLocation() {
        // Clears the surface and both coordinates at once.
        setUpdatedTask(taskManager.setTaskLocation(task, null, null, null))
    }

    // Stores longitude then latitude with a null surface, the same argument order as the surface
    // case.
    private fun updateLocation(point: Point) {
        setUpdatedTask(
            taskManager.setTaskLocation(task, null, point.longitude, point.latitude)
        )
    }

    private fun updateImageCoordinates(map: Surface, u: Double, v: Double) {
        setUpdatedTask(
            taskManager.setTaskLocation(task, map.id, u, v)
        )
    }

    //endregion

    //region Submit

    private fun submitTask() {
        // Ordinary tasks are submitted and replaced by the task that submitTask returns. Follow-up
        // and asset tasks skip this and are only handed to onSave.
        val builder = superBuilder as Builder

        if (!builder.isFollowUpTask && !builder.isAssetTask) {
            task = taskManager.submitTask(task)
        }

        builder.onSave?.invoke(task)

        // Clears the active task that setUpdatedTask published, before the screen closes.
        taskManager.setActiveTask(null)

        finish()
    }

    //endregion
}
