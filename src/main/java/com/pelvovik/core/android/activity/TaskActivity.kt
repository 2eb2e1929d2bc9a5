/*
 * Shows one task with its subtasks, evidence and map pins, and drives that task through starting,
 * scanning codes, completing evidence and resolving. onCreate reads the extras written by
 * startForTask or startForJoin, resolves the task and wires the buttons; onResume and most actions
 * then call updateUI, which reloads the latest stored version from taskManager and rebuilds every
 * view and map artist from it. Scan results come back through barcodeLauncherHandler to onScanned,
 * which sends them to a pending EvidenceHelper, to a pending subtask dialog or to startTask.
 * Tapping a map pin goes through showItemOnMap to setTask, which builds a DialogTask whose button
 * callbacks lead back into the launch and resolve methods. The fields task, lastClicked with
 * lastClickedArtist, waitingDialogTask and waitingEvidenceHelper are shared state that these paths
 * read and replace.
 */
package com.pelvovik.core.android.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.dialogs.DialogArtist
import com.pelvovik.core.android.dialogs.DialogCheckpoint
import com.pelvovik.core.android.dialogs.DialogTask
import com.pelvovik.core.android.helper.EvidenceHelper
import com.pelvovik.core.android.helper.GenericListInflater
import com.pelvovik.core.android.helper.StaticData
import com.pelvovik.core.android.maps.Artist
import com.pelvovik.core.android.maps.MapAccordionFragment
import com.pelvovik.core.android.maps.MapTask
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.entity.TaskJoin
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.entity.UserMessage
import com.pelvovik.core.android.model.extensions.statusImageResource
import com.pelvovik.core.android.model.extensions.secondarySummaryText
import com.pelvovik.core.android.model.network.NotificationAPI
import com.pelvovik.core.android.service.AssetManager
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.core.android.util.DateUtil
import com.pelvovik.core.android.util.JSONUtil
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.visibleChildCount
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.visibleOrNot
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Date
import java.util.TimeZone
import kotlin.jvm.internal.Ref

class TaskActivity : SRBaseActivity() {

    /**
     * Taken from mapAccordionFragment in onArtistsCreated and again at the start of onResume;
     * checkAndPopupSubtaskDialog and showItemOnMap read it, so it must be assigned before they
     * run.
     */
    lateinit var dialogArtist: DialogArtist
    /**
     * Replaced with a new DialogTask in onArtistsCreated, onResume and each setTask call rather
     * than reused.
     */
    var dialogTask: DialogTask? = null
    val taskManager = TaskManager.getInstance()
    private val userManager = UserManager.getInstance()
    private val regionManager = RegionManager.getInstance()
    private val networkServices = NetworkServices.getInstance()
    private val assetManager = AssetManager.instance

    /**
     * Refreshed from task.isInProgress() on each updateUI; the evidence rows, setTask and
     * launchMissingSubtask read this cached value, so it reflects the task as of the last refresh.
     */
    var inProgress = false

    /**
     * The task on screen. Most methods reassign it through taskManager.mostRecentVersionOf before
     * reading it, because the copy held here goes stale whenever taskManager stores a change.
     */
    internal lateinit var task: TaskItem
    /**
     * Set when a subtask dialog asks for a scan; handleCode reads it once and clears it, so a
     * later scan without a dialog falls through to startTask.
     */
    private var waitingDialogTask: DialogTask? = null
    /**
     * Set by launchScannerForEvidenceHelper; onScanned checks it before anything else and clears
     * it after one code.
     */
    private var waitingEvidenceHelper: EvidenceHelper? = null
    /**
     * Assigned only in setTask. launchTask reads it, and launchTask is reached only through
     * waitingDialogTask, which is set by a dialog that setTask built.
     */
    private lateinit var clickedTask: TaskItem

    /**
     * Both join fields are set only when the screen was opened with a join id. While joinParent is
     * non-null the task counts as a template, and startTask clears both after cloning the join.
     */
    private var joinDetail: TaskJoin? = null
    private var joinParent: TaskItem? = null

    private var me: User? = null

    /**
     * The map item currently selected and the artist that drew it. They are always set and cleared
     * together, so deselectLastItem and removeLastItem can undo the selection on the right artist.
     */
    private var lastClicked: Any? = null
    private var lastClickedArtist: Artist? = null

    /**
     * One-shot flag: onResume clears it before scheduling the start click, so coming back to the
     * screen does not start the task again.
     */
    private var autoStart = false
    private var isTemplate = false
    private var isResolved = false
    private var isMine = false
    private var isInstance = false
    /**
     * Together with the two lines below: explicit means assigneeId equals the current user's id;
     * implicit is showAction without explicit. isMine therefore equals explicit or showAction. For
     * example, with showAction true, isMine is true whoever the assignee is.
     */
    private var isMineExplicitly = false
    private var isMineImplicitly = false
    /**
     * One-shot flag like autoStart: onResume opens the editor once and then clears it.
     */
    private var showEditor = false
    private var showStatus = true
    var showAction = true

    /**
     * Selects the dialogue layout in onCreate and makes onBackPressed ignore back presses.
     */
    private var dialogTheme = false

    /**
     * When false, launchScannerOrStartTask starts the task without a scan even for scan-start-only
     * tasks. launchOrStartTask passes false because a code was just scanned.
     */
    private var needScan = true

    private lateinit var mapAccordionFragment: MapAccordionFragment

    /**
     * isOpen lives in the companion, so it is shared by every instance of this screen.
     */
    override fun onStart() {
        super.onStart()
        isOpen = true
    }

    /**
     * Cleared only when the activity is finishing, so an instance that is stopped but still alive
     * keeps isOpen true.
     */
    override fun onStop() {
        super.onStop()
        if (isFinishing) {
            isOpen = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appStatePolicy = AppStatePolicy.ALLOW
        // Must be read before setContentView, because it decides which layout is inflated.
        dialogTheme = intent.getBooleanExtra(keyDialogue, false)
        setContentView(if (dialogTheme) R.layout.activity_task_dialogue else R.layout.activity_task)
        findViewById<View>(R.id.backButton).setOnClickListener { onBackPressed() }

        // The download button is wired only for the TASKER app and shown only while logged in.
        // Other layouts may not contain it, which is why updateUI reads it with a null-safe call.
        if (BaseApplication.instance.app == App.TASKER) {
            val button = findViewById<Button>(R.id.downloadButton)
            button.visibleOrGone(PersistenceServices.getInstance().isLoggedIn)
            findViewById<Button>(R.id.downloadButton).setOnClickListener { downloadTask() }
        }


        // The cast fails if the layout has no MapAccordionFragment. The callback below runs once
        // the map artists exist: it rebuilds the dialog objects and refreshes, so the pins get
        // drawn.
        mapAccordionFragment = supportFragmentManager.findFragmentById(R.id.mapAccordionFragment) as MapAccordionFragment
        mapAccordionFragment.onArtistsCreated = {
            dialogArtist = mapAccordionFragment.dialogArtist
            dialogTask = DialogTask(dialogArtist)
            updateUI()
        }

        if (dialogTheme)
            // The dialogue layout gets one extra refresh 1,000 ms after creation.
            Handler(Looper.getMainLooper()).postDelayed({ updateUI() }, 1_000)
        // A missing task id makes the launch throw. An empty id means a new task is created from
        // the JSON extra.
        val taskId = intent.getStringExtra(keyTaskId) ?: throw Exception("Launched task activity with no task.")
        showEditor = intent.getBooleanExtra(keyShowEditor, false)
        showStatus = intent.getBooleanExtra(keyShowStatus, true)
        showAction = intent.getBooleanExtra(keyShowAction, true)
        autoStart = intent.getBooleanExtra(keyAutoStart, false)
        needScan = intent.getBooleanExtra(keyNeedScan, true)
        val taskItemJsonString = intent.getStringExtra(keyTask)
        // The task is also passed as Moshi JSON. Outside the join path it is used only when taskId
        // is empty, as the source for getTaskWithNewUUID.
        val taskItem = JSONUtil.getMoshi().adapter(TaskItem::class.java).fromJson(taskItemJsonString) ?: throw Exception("No task found.")
        // Join launch: taskId names the parent and the join names the subtask. The task starts as
        // a bare TaskItem carrying the join's subtask id, with a fixed fallback id when the join
        // has none.
        if (intent.hasExtra(keyJoinId)) {
            val joinId = intent.getStringExtra(keyJoinId) ?: throw Exception("Launched task activity for join with no join details.")
            joinParent = taskManager.getTaskWithId(taskId)
            joinDetail = taskManager.getJoinWithId(joinId)
            task = TaskItem(joinDetail?.subtaskId ?: "UNSET")
        } else {
            task = if (taskId.isEmpty()) taskManager.getTaskWithNewUUID(taskItem) else TaskItem(taskId)
        }
        // Captured once so the message button always refers to the task this screen was opened
        // for.
        val id = task.id ?: throw Exception("Launched task does not have id.")
        val button = findViewById<ImageButton>(R.id.messageButton)
        button.visibleOrGone(regionManager.securityCompanyHasDirectMessaging())
        findViewById<ImageButton>(R.id.messageButton).setOnClickListener {
            MessageActivity.Builder().apply {
                outMessage = NotificationAPI.MessageRequest.aboutObject(UserMessage.Service.TASK, id)
                startFrom(this@TaskActivity)
            }
        }
        // The picker offers a create-new entry first, then every template except the current task,
        // so a task cannot be added as its own subtask.
        findViewById<TextView>(R.id.addSubtaskButton).setOnClickListener {
            val choices = listOf(
                    TaskItem(name = getString(R.string.create_new_task_label))
            ) + taskManager.getTemplateTasks().filter { it.id != task.id }
            PickItemActivity.WithChoices(choices).apply {
                title = getString(R.string.add_subtask_label)
                adapter = TaskActivityTaskLabel(this@TaskActivity)
                onSuccess = TaskActivityTaskPicked(this, this@TaskActivity)
                startFrom(this@TaskActivity)
            }
        }

        // Turns the bare id into the stored task before template, subtask and surface checks read
        // its fields.
        task = taskManager.mostRecentVersionOf(task)
        val subtasks = taskManager.getAllSubtasks(task)
        val allMany = subtasks + task
        // Same rule updateUI uses for isTemplate: an explicit template flag, or any join launch.
        val specifiedAsTemplate = task.isTemplate ?: false || joinParent != null
        val hasU = allMany.mapNotNull { it.surfaceU }.isNotEmpty()
        // showMap is false only when all three hold: the task prefers the surface view, some task
        // among it and its subtasks has surfaceU, and it is not a template. listLayout's
        // visibility and the toggle icon follow this value.
        val showMap = !task.isTaskSurfaceViewPreferred() || !hasU || specifiedAsTemplate
        val scrollView = findViewById<ScrollView>(R.id.listLayout)
        scrollView.visibleOrNot(showMap)
        findViewById<ImageButton>(R.id.toggleButton).setImageResource(if (showMap) R.drawable.icon_map else R.drawable.icon_listing)
        // Flips detailContainer, then picks the icon from the new visibility, so the icon always
        // matches what is shown.
        findViewById<ImageView>(R.id.detailToggleIcon).setOnClickListener {
            findViewById<LinearLayout>(R.id.detailContainer).visibleOrGone(!(findViewById<LinearLayout>(R.id.detailContainer).visibility == View.VISIBLE))
            findViewById<ImageView>(R.id.detailToggleIcon).setImageResource(if (findViewById<LinearLayout>(R.id.detailContainer).visibility == View.VISIBLE) R.drawable.icon_collapse else R.drawable.icon_expand)
        }
        findViewById<ImageButton>(R.id.toggleButton).setOnClickListener {
            val showList = findViewById<ScrollView>(R.id.listLayout).visibility == View.VISIBLE
            findViewById<ScrollView>(R.id.listLayout).visibleOrNot(!showList)
            findViewById<ImageButton>(R.id.toggleButton).setImageResource(if (showList) R.drawable.icon_listing else R.drawable.icon_map)
        }
        findViewById<ImageButton>(R.id.editButton).setOnClickListener { editTask() }

        // Debug-only long presses: status to pick a status by hand, assignee to show the task's
        // barcode, detail icon to toggle the debug container.
        DebugActivity.whenEnabled {
            findViewById<View>(R.id.taskListItem).findViewById<ImageView>(R.id.statusImageView).setOnLongClickListener {
                PickItemActivity.WithChoices(TaskItem.Status.values().toList()).apply {
                    title = getString(R.string.task_select_status_of_the_task)
                    adapter = TaskActivityStatusLabel(this@TaskActivity)
                    onSuccess = TaskActivityStatusPicked(this@TaskActivity, this)
                    startFrom(this@TaskActivity)
                }
                true
            }
            findViewById<TextView>(R.id.assigneeTextView).setOnLongClickListener {
                BarcodeDisplayActivity.forTask(task).startFrom(this)
                true
            }
            findViewById<ImageView>(R.id.detailToggleIcon).setOnLongClickListener {
                findViewById<LinearLayout>(R.id.debugContainer).visibleOrGone(!(findViewById<LinearLayout>(R.id.debugContainer).visibility == View.VISIBLE))
                true
            }
        }
    }

    /**
     * The fragment's dialogArtist is taken again, and removeLastItem drops the old selection so
     * updateUI redraws from clean artists.
     */
    override fun onResume() {
        super.onResume()
        dialogArtist = mapAccordionFragment.dialogArtist
        dialogTask = DialogTask(dialogArtist)
        removeLastItem()
        updateUI()
        // The editor and auto-start actions are deferred through after, so they run once the
        // refresh above has set up the start button's listener.
        if (showEditor) {
            showEditor = false
            after(10) { editTask() }
        }
        if (autoStart) {
            autoStart = false
            after(1) { findViewById<Button>(R.id.startButton).performClick() }
        }
        // Runs last, so a subtask dialog that is still visible can be reopened against the
        // refreshed map.
        checkAndPopupSubtaskDialog()
    }

    /**
     * In dialogue theme back presses do nothing. backButton calls this method too, so it has no
     * effect in that theme.
     */
    override fun onBackPressed() {
        if (!dialogTheme) super.onBackPressed()
    }

    /**
     * Reopens the pin for a DialogTask that is still visible. If the clicked task is not listed as
     * a subtask, the subtask created from that template id is looked up; otherwise the clicked
     * task is used. Nothing happens when no match is found.
     */
    private fun checkAndPopupSubtaskDialog() {
        val dialog = dialogArtist.visibleDialog
        if (dialog is DialogTask) {
            val clickedTask = dialog.taskItem
            val clickedSurfaceId = clickedTask.surfaceId
            val alternativeTask = if (taskManager.isNotOneOfTheSubasks(task, clickedTask.id))
                taskManager.getSubtaskFromTemplateId(task, clickedTask.id) else clickedTask
            if (alternativeTask != null) {
                removeLastItem()
                val sameID = task.id == alternativeTask.id
                val children = taskManager.getAllSubtasks(task)
                // 1-based position among the subtasks, only for sequential order and only when the
                // target is not the task itself. For example, the third child gives 3.
                val childIndex =
                        if (!sameID)
                            if (task.isTaskSubtasksSequentialOrder())
                                children.indexOf(alternativeTask).plus(1)
                            else null
                        else null
                showUpdatedTaskOnMap(MapTask(taskManager.mostRecentVersionOf(alternativeTask), task, childIndex), children, clickedSurfaceId, alternativeTask.id)
            }
        }
    }

    /**
     * The helper is stored so onScanned routes the next code to it. With no stored contents, the
     * label asks to set the evidence code instead of scanning one.
     */
    fun launchScannerForEvidenceHelper(evidenceHelper: EvidenceHelper) {
        waitingEvidenceHelper = evidenceHelper
        val label = getString(if (evidenceHelper.evidence.contents == null) R.string.task_qr_code_launcher_label_set_evidence_qr_code else R.string.scan_code_label)
        barcodeLauncherHandler.launch(label)
    }

    internal fun onScanned(code: String) {
        // A pending evidence helper takes priority and is used for one code only; otherwise the
        // code goes to handleCode.
        waitingEvidenceHelper?.let { it.handleCode(code); waitingEvidenceHelper = null } ?: handleCode(code)
    }

    /**
     * The result is nullable; a null result triggers neither the success nor the error handler.
     */
    private val barcodeLauncherHandler = BarcodeScannerActivity.launcherAndHandler(this) {
        it?.onSuccess { onScanned(it) }
        it?.onError(TaskActivityBarcodeError(this))
    }

    /**
     * With a pending dialog, the code is checked against that dialog's subtask if it is a direct
     * or missing child, and otherwise treated as a general code. Without one, startTask checks it
     * against the task's own scan code.
     */
    private fun handleCode(code: String) {
        task = taskManager.mostRecentVersionOf(task)
        // The let block returns Unit, so a pending dialog whose taskItem is null only clears the
        // pending dialog and does not fall through to startTask.
        waitingDialogTask?.let {
            val taskItem = it.taskItem
            waitingDialogTask = null
            if (taskItem != null) {
                val isSubtask = taskManager.isOneOfDirectChild(task, taskItem)
                val isMissingSubtask = taskManager.isOneOfMissingChild(task, taskItem)
                if (isSubtask || isMissingSubtask) launchTask(code)
                else handleScannedCode(code)
            }
        } ?: startTask(code)

    }

    /**
     * Rebuilds the whole screen from the latest stored task. It is safe to call repeatedly:
     * subtask rows are inflated afresh, and the geo artist's task items are removed before they
     * are added again.
     */
    internal fun updateUI() {
        task = taskManager.mostRecentVersionOf(task)
        // Joins count as templates, so a join preview behaves like a template until startTask
        // clones it.
        isTemplate = task.isTemplate ?: false || joinParent != null
        isInstance = task.templateId != null
        // A scheduled task is one that is neither a template nor created from one (no templateId).
        val scheduledTask = !isTemplate && !isInstance
        val rootTask = taskManager.isRootTask(task)
        inProgress = task.isInProgress()
        isResolved = task.isResolved()
        me = userManager.user
        isMineExplicitly = task.assigneeId == me?.id
        isMineImplicitly = showAction && !isMineExplicitly
        isMine = isMineExplicitly || isMineImplicitly
        // children are existing subtasks. missingJoins are joins whose subtask has not been
        // created for this task yet; pendingChildren resolves their subtask ids and drops ids that
        // are not found.
        val children = taskManager.childrenOf(task)
        val missingJoins = taskManager.missingJoinsOf(task)
        val pendingChildren = missingJoins.mapNotNull {
            it.subtaskId?.let { taskManager.getTaskWithId(it) }
        }
        val allSubtasksDone = taskManager.isSubtasksAllDone(task)
        val allSubtasksGreen = taskManager.isSubtasksAllGood(task)
        val allEvidenceDone = task.isEvidenceAllDone()

        findViewById<TextView>(R.id.nameTextView).apply { text = task.name }
        // With no user loaded the edit button stays visible. Otherwise it requires a non-template,
        // unresolved task assigned explicitly to a team lead or higher.
        findViewById<ImageButton>(R.id.editButton).apply { visibleOrGone(me?.let { !isTemplate && !isResolved && it.isTeamLeadOrHigher && isMineExplicitly } ?: true) }
        findViewById<View>(R.id.taskListItem).findViewById<TextView>(R.id.titleTextView).apply {
            visibleOrGone(false)
        }
        findViewById<View>(R.id.taskListItem).findViewById<TextView>(R.id.subtitleTextView).apply { text = task.description ?: "-" }
        findViewById<View>(R.id.taskListItem).findViewById<CircleImageView>(R.id.imageView).apply { glideBind(task.descriptionImageUrl, this@TaskActivity, R.drawable.ic_icon_blank) }
        findViewById<View>(R.id.taskListItem).findViewById<ImageView>(R.id.statusImageView).apply { setImageResource(task.statusImageResource()); visibleOrGone(!isTemplate) }
        val assigneeName = task.assigneeId?.let { userManager.getUserNameWithId(it) }
        findViewById<TextView>(R.id.assigneeTextView).apply { setTextOrGone(task.assigneeFullName ?: assigneeName) }
        val schedule = task.schedule
        findViewById<TextView>(R.id.scheduleTextView).apply {
            setTextOrGone(DateUtil.humanWindowAndOrDuration(schedule?.startAfter, schedule?.finishBefore, task.expectedDuration, this@TaskActivity))
        }
        findViewById<TextView>(R.id.businessClientTextView).apply { setTextOrGone(regionManager.businessClientInfo(task.businessClientId)) }
        findViewById<TextView>(R.id.siteTextView).apply { setTextOrGone(regionManager.siteInfo(task.siteId)) }
        // Counts the visible detail rows, subtracting one when the divider itself is visible so it
        // does not count. For example, two visible rows plus a visible divider give 2, and the
        // divider stays.
        val visibleDetails = findViewById<LinearLayout>(R.id.detailContainer).visibleChildCount() - if (findViewById<View>(R.id.detailDivider).visibility == View.VISIBLE) 1 else 0
        findViewById<View>(R.id.detailDivider).visibility = if (visibleDetails > 0) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.idTextView).apply { setTextOrGone(task.id) }
        findViewById<TextView>(R.id.starterTextView).apply { setTextOrGone(task.scanCode) }
        val modeText = "${task.getFlavour(this)} Join:${joinParent != null} Statuses:${showStatus} a:$showAction"
        findViewById<TextView>(R.id.modeTextView).apply { setTextOrGone(modeText) }
        // Null-safe because not every layout has this view. When no service matches the category,
        // a fixed unavailable label is shown.
        findViewById<TextView>(R.id.categoryTextView)?.apply {
            setTextOrGone(StaticData.instance.services.firstOrNull { it.id == task.taskCategory }?.name ?: getString(R.string.task_task_type_unavailable))
        }
        findViewById<TextView>(R.id.typeTextView)?.apply {
            val type = taskManager.taskTypes.firstOrNull { it.id == task.taskTypeID }
            setTextOrGone(type?.typeName)
        }
        // The asset is fetched asynchronously; AssetNameBinder fills in its name when the result
        // arrives.
        task.assetId?.let { assetId ->
            assetManager.getAssetWithId(assetId).subscribeOnceUI { it.onSuccess(AssetNameBinder(this@TaskActivity)) }
        }

        // Shows only the first four characters of the surface id.
        val location = if (task.surfaceU == null) "No" else "Yes (${task.surfaceId?.take(4)})"
        findViewById<TextView>(R.id.locationTextView).apply { setTextOrGone(location) }

        // One inflater serves three containers: subtasks, missing joins and evidence. Each row
        // shows a checkbox icon for resolved state, resized to the icon_size_30 dimension.
        val listInflater = GenericListInflater(getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater, R.layout.list_item_task).apply {
            dividerPolicy = GenericListInflater.DividerPolicy.BOTTOMS
            inflate(findViewById(R.id.subtaskContainer), children) { item, view ->
                view.findViewById<TextView>(R.id.titleTextView).text = item.name
                view.findViewById<TextView>(R.id.subtitleTextView).setTextOrGone(item.secondarySummaryText(this@TaskActivity))
                view.findViewById<CircleImageView>(R.id.imageView)?.setImageResource(if (item.isResolved()) R.drawable.icon_checkbox_select else R.drawable.icon_checkbox_deselect)
                view.findViewById<CircleImageView>(R.id.imageView)?.layoutParams?.apply {
                    width = resources.getDimension(R.dimen.icon_size_30).toInt()
                    height = resources.getDimension(R.dimen.icon_size_30).toInt()
                }
                view.findViewById<ImageView>(R.id.iconImageView)?.visibleOrGone(false)
                view.setOnClickListener {
                    launchDirectSubtask(item)
                }

                // Rows with shortcut evidence get an inline action button, shown while the subtask
                // is unresolved or the parent is a template. hasLaunched is true only for a later,
                // non-next subtask in sequential order.
                item.shortcutEvidence()?.let {
                    view.findViewById<ImageButton>(R.id.button).apply {
                        visibleOrGone(!item.isResolved() || isTemplate)
                    }
                    // Copies the current field values for the helper built below.
                    val inProgress = inProgress
                    val hasLaunched = isOneOfFutureSubtasks(item.id)
                    EvidenceHelper(this@TaskActivity, it, inProgress, hasLaunched, null,
                        view.findViewById<ImageButton>(R.id.button),
                        null,
                        view.findViewById<ImageView>(R.id.iconImageView),
                        view,
                        item.id,
                        onEvidence = SubtaskEvidenceHandler(this@TaskActivity, item)
                    )
                }
                view.findViewById<ImageView>(R.id.statusImageView).apply { visibleOrGone(false) }
                // The disclosure arrow is shown only when the action button is hidden, so a row
                // shows one or the other.
                if (!showAction)
                    view.findViewById<ImageButton>(R.id.button).apply { visibleOrGone(false) }
                view.findViewById<ImageView>(R.id.disclosureImageView).apply { visibleOrGone(!(view.findViewById<ImageButton>(R.id.button).visibility == View.VISIBLE)) }
                view
            }
            // For a join with no subtask id, or with a subtask that cannot be found, the binder
            // returns null instead of a view.
            inflate(findViewById(R.id.missingTaskContainer), missingJoins) { join, view ->
                val subtaskId = join.subtaskId ?: return@inflate null
                val item = taskManager.getTaskWithId(subtaskId) ?: return@inflate null
                view.findViewById<TextView>(R.id.titleTextView).text = item.name ?: getString(R.string.unset_string_label)
                view.findViewById<TextView>(R.id.subtitleTextView).setTextOrGone(item.secondarySummaryText(this@TaskActivity))
                view.findViewById<CircleImageView>(R.id.imageView)?.setImageResource(if (item.isResolved()) R.drawable.icon_checkbox_select else R.drawable.icon_checkbox_deselect)
                view.findViewById<CircleImageView>(R.id.imageView)?.layoutParams?.apply {
                    width = resources.getDimension(R.dimen.icon_size_30).toInt()
                    height = resources.getDimension(R.dimen.icon_size_30).toInt()
                }
                view.findViewById<ImageView>(R.id.iconImageView)?.visibleOrGone(false)
                view.setOnClickListener {
                    launchMissingSubtask(join, item)
                }
                // The inline button appears only while the parent is unresolved.
                // shortcutEvidence(false) returns a reset copy, and the handler receives the join
                // so the evidence can be recorded against it.
                if (!isResolved) item.shortcutEvidence(false)?.let {
                    view.findViewById<ImageButton>(R.id.button).apply {
                        visibleOrGone(true)
                    }
                    val inProgress = inProgress
                    val hasLaunched = isOneOfFutureSubtasks(item.id)
                    EvidenceHelper(this@TaskActivity, it, inProgress, hasLaunched, null,
                            view.findViewById<ImageButton>(R.id.button),
                            null,
                            view.findViewById<ImageView>(R.id.iconImageView),
                            view,
                            item.id,
                            onEvidence = JoinEvidenceHandler(this@TaskActivity, join)
                    )
                }
                view.findViewById<ImageView>(R.id.statusImageView).apply { visibleOrGone(false) }
                view.findViewById<ImageView>(R.id.disclosureImageView).apply { visibleOrGone(!(view.findViewById<ImageButton>(R.id.button).visibility == View.VISIBLE)) }
                view
            }
        }

        // A template shows its evidence reset, so no stored completion state appears.
        val evidenceTask = if (isTemplate) task.withEvidenceReset() else task

        listInflater.inflate(findViewById(R.id.evidenceContainer), evidenceTask.evidenceList, EvidenceViewBinder(scheduledTask, this@TaskActivity, allSubtasksDone))

        if ((scheduledTask && !inProgress) || isTemplate) {
            findViewById<Button>(R.id.makeTemplateButton).apply {
                text = getString(if (isTemplate) R.string.task_action_unlock_template else R.string.make_template_action)
                visibleOrGone(false)
            }
        }
        else {
            findViewById<Button>(R.id.makeTemplateButton).apply {visibleOrGone(false)}
        }

        // Start and resolve share one button. The resolve block runs second, so if both flags were
        // true its text and listener would be the ones left in place.
        val showStartButton = isTemplate || task.isNew()
        val showResolveButton = task.isInProgress() && !isTemplate
        if (showStartButton) {
            findViewById<Button>(R.id.startButton).apply { text = getString(R.string.start_action) }
            val pendingSubtask = task
            // Root tasks get no parent. Otherwise the join parent, when present, is used before
            // looking the parent up by id.
            val loadedParentTask = if (pendingSubtask.id !=null && !rootTask) joinParent ?: taskManager.getParentTask(pendingSubtask.id) else null
            findViewById<Button>(R.id.startButton).setOnClickListener {
                // Starting a subtask that is later than the next one in sequential order first
                // asks for confirmation; FormerSubtasksResolver receives the parent in a mutable
                // Ref holder.
                if (isOneOfFutureSubtasks(pendingSubtask.id, loadedParentTask) && pendingSubtask.id != null && loadedParentTask != null) {
                    val block = FormerSubtasksResolver(this@TaskActivity, pendingSubtask, Ref.ObjectRef<TaskItem?>().apply { element = loadedParentTask })
                    confirmToContinueOrNot(block)
                } else launchScannerOrStartTask()
            }
        }

        if (showResolveButton) {
            findViewById<Button>(R.id.startButton).apply { text = getString(R.string.resolve_action) }
            findViewById<Button>(R.id.startButton).apply {
                setOnClickListener {
                    // The flags were captured during this refresh, so resolving uses subtask and
                    // evidence state as of the last updateUI.
                    resolveTask(allSubtasksDone, allSubtasksGreen, allEvidenceDone)
                }
            }
        }

        findViewById<Button>(R.id.startButton).apply { visibleOrGone(showStartButton || showResolveButton) }
        // The bar stays visible while any of its three buttons is visible. downloadButton is read
        // null-safely because some layouts lack it.
        findViewById<LinearLayout>(R.id.buttonLayout).apply {
            visibleOrGone(this@TaskActivity.findViewById<Button>(R.id.startButton).visibility == View.VISIBLE || this@TaskActivity.findViewById<Button>(R.id.makeTemplateButton).visibility == View.VISIBLE || (this@TaskActivity.findViewById<Button>(R.id.downloadButton)?.visibility == View.VISIBLE))
        }

        // Runs after buttonLayout's visibility was decided, so hiding the start button here does
        // not change that decision.
        if (!showAction) {
            findViewById<Button>(R.id.startButton).visibleOrGone(false)
        }
        if (!showStatus) findViewById<View>(R.id.taskListItem).findViewById<ImageView>(R.id.statusImageView).apply { visibleOrGone(false) }

        // Surfaces come from the task, its subtasks and the pending join subtasks, without
        // duplicates. The geo map surface is added first only if some item wants a geo map. For
        // example, a task on A with children on A and B, one of them geo, gives [geo, A, B].
        val allChildren = children + pendingChildren
        val relevantItems = (allChildren + task)
        val relevantSurfaceIds = relevantItems.mapNotNull { it.surfaceId }.distinct()
        // allMaps is ALL maps that it might be.
        val allMaps = relevantSurfaceIds.mapNotNull { taskManager.getMapWithId(it) }
        val mapTaskItems = relevantItems.filter { it.wantsGeoMap() }
        val hasTaskPins = if (mapTaskItems.isNotEmpty()) listOf(mapAccordionFragment.googleMapSurface) else emptyList()
        val combinedElements = hasTaskPins + allMaps

        mapAccordionFragment.setMaps(combinedElements)

        // Connect up the maps to the accordion.
        if (mapAccordionFragment.imageMapArtistsMappingCreated()) {
            mapAccordionFragment.mapSurfacesBackToImageMapArtists.forEach { (map, artist) ->
                val mappedStuff = relevantItems.filter { it.surfaceId == map.id && it.hasLocation() }
                mappedStuff.forEach {
                    // For example, in sequential order allChildren[1] gives 2, and the task itself
                    // gives null. An item from relevantItems that is not in allChildren would get
                    // indexOf -1 plus 1, which is 0.
                    val childIndex = if (task.id != it.id) if (task.isTaskSubtasksSequentialOrder()) allChildren.indexOf(it).plus(1) else null else null
                    artist.add(MapTask(it, task, childIndex))
                    if (task.hasLocation()) {
                        if (task.id == it.id) {
                            showItemOnMap(MapTask(task), artist)
                        }
                    }
                }
                artist.onClick = {
                    if (!(it is User && it.isMe)) showItemOnMap(it, artist)
                }
            }
        }

        if (mapTaskItems.isNotEmpty()) {
            if (mapAccordionFragment.artistsCreated()) {
                mapAccordionFragment.mapArtist.apply {
                    // Removes the task pins added by earlier refreshes, so repeated updateUI calls
                    // do not duplicate them.
                    removeItemsForIdsMatching("map-task")
                    mapTaskItems.forEach {
                        val childIndex = if (task.id != it.id) if (task.isTaskSubtasksSequentialOrder()) allChildren.indexOf(it).plus(1) else null else null
                        add(MapTask(it, task, childIndex))
                        if (task.hasLocation()) {
                            if (task.id == it.id) {
                                showItemOnMap(MapTask(task), this)
                            }
                        }
                    }
                    onClick = {
                        if (!(it is User && it.isMe)) showItemOnMap(it, this)
                    }
                    moveToAll()
                    setAutoCentre()
                    mapAccordionFragment.updateMyMarker()
                }
            }
        }

        // The list/map toggle is shown only when at least one relevant item has surfaceU.
        val hasAnyLocation = relevantItems.mapNotNull { it.surfaceU }.isNotEmpty()
        findViewById<ImageButton>(R.id.toggleButton).visibleOrGone(hasAnyLocation)
    }

    /**
     * A null code means starting without a scan; otherwise the code must equal the task's scan
     * code. A join launch clones the join from its parent and clears both join fields, so later
     * calls take the normal path. A template is cloned and assigned to the current user; any other
     * task is started in place.
     */
    private fun startTask(code: String? = null) {

        if (code == null || task.scanCode == code) {
            // If joinParent is set but joinDetail is null, nothing is cloned and the task itself
            // is left unchanged.
            if (joinParent != null) {
                joinDetail?.let {
                    task = taskManager.cloneJoin(joinParent!!, it)
                    joinParent = null
                    joinDetail = null
                }
            } else {
                if (task.isTemplate == true) {
                    task = taskManager.cloneTask(task)
                    taskManager.setTaskAssigneeMe(task)
                } else {
                    task = taskManager.startTask(taskManager.mostRecentVersionOf(task))
                }
            }
            // The start time is written to the latest stored version, which after cloning is the
            // new task and not the template.
            taskManager.setTimeStarted(taskManager.mostRecentVersionOf(task))
            updateUI()
        } else {
            showSnackBar(R.string.error_invalid_qr_code)
        }
    }

    /**
     * Checks incomplete subtasks first, then incomplete evidence. Each check shows a dialog whose
     * continue action resolves as incomplete; cancel leaves the task unchanged. Only when both
     * pass does the subtask quality decide: all done and all evidence done, but one subtask not
     * good, gives RESOLVED_INCOMPLETE.
     */
    private fun resolveTask(subtasksAllDone: Boolean, subtasksAllGood: Boolean, allEvidenceDone: Boolean) {
        if (!subtasksAllDone) {
            DialogActivity.OldBuilder().apply {
                title = getString(R.string.resolve_action)
                message = getString(R.string.task_incomplete_subtasks_label_label)
                positiveAction = { it.close(); reallyResolveTask(TaskItem.Status.RESOLVED_INCOMPLETE) }
                positiveString = getString(R.string.continue_action)
                negativeAction = TaskActivityResolveCloseFirst
                negativeString = getString(R.string.cancel_action)
                startFrom(this@TaskActivity)
            }
            return
        }

        if (!allEvidenceDone) {
            DialogActivity.OldBuilder().apply {
                title = getString(R.string.resolve_action)
                message = getString(R.string.task_incomplete_evidence_label_label)
                positiveAction = { it.close(); reallyResolveTask(TaskItem.Status.RESOLVED_INCOMPLETE) }
                positiveString = getString(R.string.continue_action)
                negativeAction = TaskActivityResolveCloseSecond
                negativeString = getString(R.string.cancel_action)
                startFrom(this@TaskActivity)
            }
            return
        }

        reallyResolveTask(if (subtasksAllGood) TaskItem.Status.RESOLVED_COMPLETE else TaskItem.Status.RESOLVED_INCOMPLETE)
    }

    private fun reallyResolveTask(status: TaskItem.Status) {
        // The finish time is set on a copy, which is passed to setTaskStatus, and the screen
        // closes right after.
        taskManager.setTaskStatus(task.copy(timeFinished = Date()), status)
        this@TaskActivity.finish()
    }

    /**
     * A scan is required only for scan-start-only tasks when needScan is true. Its result reaches
     * startTask through handleCode, which validates the code.
     */
    internal fun launchScannerOrStartTask() {
        if (task.isTaskScanStartOnly() && needScan) {
            barcodeLauncherHandler.launch(null)
        } else {
            startTask()
        }
    }

    private fun editTask() {
        TaskEditActivity.Builder().apply { task = this@TaskActivity.task; startFrom(this@TaskActivity) }
    }

    /**
     * A null artist means nothing happens. The previous selection is undone first; a task pin then
     * opens its dialog through setTask before the artist highlights and centres the item, and that
     * dialog's close action undoes the selection.
     */
    private fun showItemOnMap(it: Any, artist: Artist? = null) {
        artist ?: return
        deselectLastItem()
        if (it is MapTask) taskClicked(it)
        artist.apply {
            detailOnly(it)
            selectOnly(it)
            moveTo(it)
        }
        dialogArtist.visibleDialog?.closeAction = { deselectLastItem() }
        lastClicked = it
        lastClickedArtist = artist
    }

    /**
     * Restores the item as a plain, unselected entry on its artist, then forgets the pair.
     */
    private fun deselectLastItem() {
        lastClicked?.let { it1 ->
            lastClickedArtist?.apply {
                detail(it1, false)
                select(it1, false)
                add(it1, true)
            }
        }
        lastClicked = null
        lastClickedArtist = null
    }

    /**
     * Unlike deselectLastItem, this removes the item from its artist entirely; it is called before
     * redraws that add items again.
     */
    private fun removeLastItem() {
        lastClicked?.let { it1 -> lastClickedArtist?.remove(it1) }
        lastClicked = null
        lastClickedArtist = null
    }

    private fun taskClicked(mapTask: MapTask) {
        setTask(mapTask.taskItem)
    }

    /**
     * Builds the dialog for a tapped pin. State comes from the task itself when it was tapped, and
     * otherwise from the tapped subtask. The local showStatus and showAction start from the fields
     * and are narrowed here.
     */
    private fun setTask(taskItem: TaskItem) {
        clickedTask = taskItem
        var showStatus = !isTemplate && showStatus
        task = taskManager.mostRecentVersionOf(task)
        val clickedSame = task.id == taskItem.id
        val isSubtask = taskManager.isOneOfDirectChild(task, taskItem)
        val isMissingSubtask = taskManager.isOneOfMissingChild(task, taskItem)
        // The parent's state decides when the parent itself was clicked, otherwise the clicked task's state
        val shouldStart = if (clickedSame) (isTemplate || task.isNew()) else (taskItem.isTaskTemplate() || taskItem.isNew())
        val taskInProgress = task.isInProgress() && !isTemplate
        // When the task itself was tapped, resolve follows the parent's in-progress state;
        // otherwise the subtask must be in progress and not a template.
        val shouldResolve = if (clickedSame) taskInProgress else (taskItem.isInProgress() && !taskItem.isTaskTemplate())
        val canAct = shouldStart || shouldResolve
        var showAction = canAct && this.showAction
        val shortcutEvidence = taskItem.shortcutEvidence(isSubtask)
        var isCompleteEdge = false
        var showButtonScan = false
        // A direct subtask can act only while the parent is in progress. Its scan button needs a
        // new, scan-start-only subtask; the completion edge needs an unresolved subtask (or a
        // template parent) that is not a scan task.
        if (isSubtask) {
            isCompleteEdge = (!taskItem.isResolved() || this.isTemplate) && !taskItem.isScan()
            showButtonScan = taskItem.isNew() && taskItem.isTaskScanStartOnly() && taskInProgress
            showAction = canAct && taskInProgress
        }

        // Runs after the direct-subtask block and overrides it. A missing subtask can act only
        // when the parent is an in-progress instance, and its status is always hidden.
        if (isMissingSubtask) {
            isCompleteEdge = !isResolved && !taskItem.isTaskScanStartOnly()
            showButtonScan = taskItem.isTaskScanStartOnly() && taskInProgress
            showAction = isInstance && inProgress
            showStatus = false
        }

        // The dialog's callbacks lead back here: scan stores the dialog as waitingDialogTask, the
        // details and finish objects launch or resolve, and updateUI goes through
        // updateSubtaskDialog.
        dialogTask = DialogTask(dialogArtist).apply {
            this.taskItem = taskItem
            showProgressBar(clickedSame)
            showResolveOrStartButton(showAction)
            setResolveOrStartButton(shouldStart, shouldResolve)
            showStatus(showStatus)
            setSecondarySummaryText(taskItem.secondarySummaryText(this@TaskActivity))
            if (isMissingSubtask || isSubtask) {
                if (showButtonScan) showScanButtonForSubtask()
                shortcutEvidence?.let {
                    showShortcutEvidence(isCompleteEdge)
                    val hasLaunched = isOneOfFutureSubtasks(taskItem.id)
                    setEvidenceHelper(this@TaskActivity, task, it, inProgress, isMissingSubtask, checkFirst = hasLaunched)
                }
            }
            buttonActionScan = { launchScannerToStartTask(this) }
            buttonActionDetails = TaskActivitySetTaskParent(clickedSame, this@TaskActivity, taskItem, isMissingSubtask, isSubtask)
            buttonActionResolveOrStart = TaskActivitySetTaskFinish(clickedSame, this@TaskActivity, isSubtask, taskItem, isMissingSubtask)
            scanClicked = { waitingDialogTask = it; barcodeLauncherHandler.launch(null) }
            updateUI = { updateSubtaskDialog(it) }
            show()
        }
    }

    /**
     * Clears the selection and refreshes, then lets TaskActivitySubtaskDialogUpdate re-show the
     * dialog after a short delay, passing the surface id it receives.
     */
    private fun updateSubtaskDialog(exceptSurfaceId: String) {
        removeLastItem()
        updateUI()
        after(10, TaskActivitySubtaskDialogUpdate(exceptSurfaceId, this) )
    }

    /**
     * Only the surface that was last clicked and the geo map are considered. The item is shown
     * only where the matching child lies on that surface, has no surface or lies on the geo map,
     * and has a location. For example, a child on surface B with B last clicked shows only on B's
     * artist.
     */
    internal fun showUpdatedTaskOnMap(mapTask: MapTask, children: List<TaskItem>, lastClickedSurfaceId: String?, taskId: String?) {
        mapAccordionFragment.visibleSurfaceIdToArtists.forEach { (surfaceId, artist) ->
            val googleId = mapAccordionFragment.googleMapId
            val relevant = surfaceId == lastClickedSurfaceId || surfaceId == googleId
            if (relevant) {
                val childExists = children.any {
                    it.id == taskId && (it.surfaceId == surfaceId || it.surfaceId == null || it.surfaceId == googleId) && it.hasLocation()
                }
                if (childExists) showItemOnMap(mapTask, artist)
            }
        }
    }

    /**
     * Missing subtasks open in join mode, direct subtasks through launchDirectSubtask, and
     * anything else as a plain task screen.
     */
    internal fun launchTaskDetailsScreen(taskItem: TaskItem, isMissingSubtask: Boolean, isDirectSubtask: Boolean) {
        val pendingJoin = taskManager.getJoinWithTask(taskItem)

        if (isMissingSubtask) {
            launchMissingSubtask(pendingJoin, taskItem)
        } else {
            if (isDirectSubtask) {
                launchDirectSubtask(taskItem)
            } else {
                startForTask(this@TaskActivity, taskItem)
            }
        }
    }

    /**
     * Only an in-progress instance with a known join opens join mode, where starting clones the
     * join into a real subtask. Otherwise the subtask opens with status and actions hidden. The
     * nullable flags count only when exactly true.
     */
    internal fun launchMissingSubtask(join: TaskJoin?, subtask: TaskItem, autoStart: Boolean? = false, needScan: Boolean? = true) {
        if (isInstance && inProgress && join != null)
            startForJoin(this@TaskActivity, task, join, autoStart == true, needScan == true)
        else
            startForTask(this, subtask, showStatus = false, showAction = false)
    }

    /**
     * Template subtasks open read-only. Otherwise the subtask counts as the user's if it is
     * assigned to them, or unassigned while the parent is theirs. Actions also require an
     * unresolved parent that is not new; for example, an unassigned subtask under the user's
     * in-progress parent gets actions.
     */
    internal fun launchDirectSubtask(subtask: TaskItem, autoStart: Boolean? = false, needScan: Boolean? = true) {
        if (isTemplate)
            startForTask(this, subtask, showStatus = false, showAction = false)
        else {
            val priorIsMine = subtask.assigneeId == me?.id || (isMine && subtask.assigneeId == null)
            val showAction = priorIsMine && !isResolved && !task.isNew()
            startForTask(this, subtask, showStatus = showStatus, showAction = showAction, autoStart = autoStart == true, needScan = needScan == true)
        }
    }

    private fun launchScannerToStartTask(dialogTask: DialogTask? = null) {
        waitingDialogTask = dialogTask
        barcodeLauncherHandler.launch(null)
    }

    /**
     * The code must match the scan code of the task whose dialog asked for the scan.
     */
    private fun launchTask(code: String) {
        if (code != clickedTask.scanCode) {
            showSnackBar(getString(R.string.task_evidence_qr_code_is_wrong))
            return
        }
        launchOrStartTask(clickedTask)
    }

    /**
     * Runs the block directly when every subtask is done; otherwise the block runs only if the
     * user confirms.
     */
    private fun confirmIfNeededThen(block: () -> Unit) {
        if (taskManager.isSubtasksAllDone(task)) {
            block.invoke()
        } else {
            DialogActivity.forConfirmingAction(block).apply {
                message = getString(R.string.task_evidence_confirmation_label_label)
                startFrom(this@TaskActivity)
            }
        }
    }

    /**
     * Priority order: the task's own scan code presses the start button, which performs whichever
     * of start or resolve was wired; sequential tasks go through the ordered handler; all other
     * tasks use the unordered one.
     */
    private fun handleScannedCode(code: String) {
        val evidenceTask = if (isTemplate) task.withEvidenceReset() else task
        // The first QR evidence that matches the code and is not completed yet; templates are
        // matched against their reset evidence.
        val targetEvidence = evidenceTask.evidenceList.firstOrNull { it.isQREvidence() && it.contents == code && !it.isCompleted() }

        if (code == task.scanCode) {
            this@TaskActivity.after(10) { findViewById<Button>(R.id.startButton).performClick() }
        } else if (task.isTaskSubtasksSequentialOrder()) {
            reallyHandleCodeByOrder(code, targetEvidence)
        } else {
            reallyHandleCode(code, targetEvidence)
        }
    }

    /**
     * Deferred with after, then wrapped so that completing it asks for confirmation while subtasks
     * remain undone.
     */
    private fun completeSelfEvidence(targetEvidence: TaskItem.Evidence) {
        after(1) {
            val block = TaskActivitySelfEvidenceCompletion(this, targetEvidence)
            confirmIfNeededThen(block)
        }
    }

    /**
     * A non-scan subtask with a matching shortcut code has its shortcut evidence completed in
     * place. Otherwise a subtask with that scan code is launched. Otherwise the code completes the
     * task's own evidence, or an error is shown.
     */
    private fun reallyHandleCode(code: String, targetEvidence: TaskItem.Evidence?) {
        val shortcutTask = taskManager.getTaskByShortcuttableQRCode(code, task)
        if (shortcutTask != null && !shortcutTask.isScan()) {
            completeTheShortcuttableTask(shortcutTask)
        } else {
            val targetTaskItem = taskManager.getTaskWithCode(code, task)
            if (targetTaskItem != null) {
                launchOrStartTask(targetTaskItem)
            } else {
                targetEvidence?.let { completeSelfEvidence(it) }
                        ?: showSnackBar(getString(R.string.task_evidence_qr_code_is_wrong))
            }
        }
    }

    /**
     * Only the next subtask's code is acted on directly. A code belonging to a later subtask opens
     * a checkpoint dialog, whose positive action handles the skipped subtasks. Any other code
     * falls back to the task's own evidence.
     */
    private fun reallyHandleCodeByOrder(code: String, targetEvidence: TaskItem.Evidence?) {
        val thisMissingSubtask = taskManager.nextSubtask(task)
        val futureSubtasks = taskManager.futureSubtasks(task)
        var handled = false
        if (thisMissingSubtask != null && code == taskManager.nextCode(task)) {
            handled = true
            reallyScan(code, thisMissingSubtask)
        }

        if (!handled) {
            if (taskManager.futureCodes(task).contains(code)) {
                val targetTaskItem = taskManager.getTaskWithCode(code, task)
                val shortcutTask = taskManager.getTaskByShortcuttableQRCode(code, task)

                after(10) {
                    val checkpointDialog = DialogCheckpoint(dialogArtist).apply {
                        setTaskAndCode(task, code)
                        negativeAction = TaskActivityCheckpointShow(this@TaskActivity)
                        positiveAction = TaskActivityCheckpointSubtasks(this, shortcutTask, this@TaskActivity, targetTaskItem, futureSubtasks)
                    }
                    checkpointDialog.show()
                }
            } else {
                // Otherwise, try to find a matching evidence
                targetEvidence?.let {
                    completeSelfEvidence(it)
                } ?: showSnackBar(getString(R.string.task_evidence_qr_code_is_wrong))
            }
        }
    }

    /**
     * Marks a subtask RESOLVED_INCOMPLETE. A direct child is updated in place; a missing child is
     * first created by cloning its join, and the clone gets the status. The default parent is read
     * fresh at each call.
     */
    internal fun makeUnResolvedOrAbortedTask(subtaskToMarkUnfinished: TaskItem, parentTask: TaskItem = taskManager.mostRecentVersionOf(task)) {
        val isSubtask = taskManager.isOneOfDirectChild(parentTask, subtaskToMarkUnfinished)
        val isMissingSubtask = taskManager.isOneOfMissingChild(parentTask, subtaskToMarkUnfinished)
        val status = TaskItem.Status.RESOLVED_INCOMPLETE
        if (isSubtask) {
            taskManager.setTaskStatus(taskManager.mostRecentVersionOf(subtaskToMarkUnfinished), status)
        }

        if (isMissingSubtask) {
            val join = taskManager.getJoinWithTask(subtaskToMarkUnfinished)
            join?.let {
                val cloned = taskManager.cloneJoin(parentTask, it)
                taskManager.setTaskStatus(taskManager.mostRecentVersionOf(cloned), status)
            }
        }
    }

    /**
     * A code that matches neither the shortcut code nor the scan code is ignored without a
     * message.
     */
    private fun reallyScan(code: String, taskItem: TaskItem) {
        if (isShortcuttableCode(code, taskItem)) {
            completeTheShortcuttableTask(taskItem)
        } else if (isStartableCode(code, taskItem)) {
            launchOrStartTask(taskItem)
        }
    }

    /**
     * Evidence for a missing subtask is recorded on the parent together with its join, and for a
     * direct subtask on the subtask itself. A missing subtask is accepted only while the parent is
     * unresolved.
     */
    internal fun completeTheShortcuttableTask(taskItem: TaskItem) {
        val isDirectSubtask = taskManager.isOneOfDirectChild(task, taskItem)
        val isMissingSubtask = taskManager.isOneOfMissingChild(task, taskItem)
        val shortcutEvidence = taskItem.shortcutEvidence(isDirectSubtask)
        val parentJoin = if (isMissingSubtask) taskManager.getJoinWithTask(taskItem) else null
        val startEvidenceParent = if (isMissingSubtask) task else taskItem
        if ((isDirectSubtask || (isMissingSubtask && !isResolved)) && shortcutEvidence != null) {
            // The shortcut evidence is recorded as a completed copy holding its contents, produced
            // by completedCopyWithContents.
            val contentfulEvidence = taskManager.completedCopyWithContents(shortcutEvidence)
            taskManager.handleEvidence(startEvidenceParent, parentJoin, contentfulEvidence)
            updateUI()
        }
    }

    /**
     * needScan is false because a code was just scanned. A direct subtask auto-starts only if it
     * is also new; a missing one follows its auto-start setting alone.
     */
    internal fun launchOrStartTask(taskItem: TaskItem) {
        val isSubtask = taskManager.isOneOfDirectChild(task, taskItem)
        val isMissingSubtask = taskManager.isOneOfMissingChild(task, taskItem)
        if (isSubtask) {
            launchDirectSubtask(taskItem, taskItem.isTaskScanAutoStart() && taskItem.isNew(), false)
        } else if (isMissingSubtask) {
            launchMissingSubtask(taskManager.getJoinWithTask(taskItem), taskItem, autoStart = taskItem.isTaskScanAutoStart(), needScan = false)
        } else {
            showSnackBar(R.string.task_not_able_to_launch)
        }
    }

    private fun isShortcuttableCode(code: String, taskItem: TaskItem) = !taskItem.isScan() && taskManager.getShortcuttableQRCode(taskItem) == code

    private fun isStartableCode(code: String, taskItem: TaskItem) = taskItem.scanCode == code

    /**
     * True only for a sequential parent when the id is among its future subtasks but is not the
     * next one. For example, future [b, c, d] with next b gives false for b and true for c.
     */
    private fun isOneOfFutureSubtasks(subtaskId: String?, taskItem: TaskItem? = null): Boolean {
        val parentTask = taskItem ?: taskManager.mostRecentVersionOf(task)
        return if (parentTask.isTaskSubtasksSequentialOrder() && subtaskId != null) {
            val nextTask = taskManager.nextSubtask(parentTask)
            val nextOf = (nextTask != null) && (subtaskId == nextTask.id)
            taskManager.futureSubtaskIds(parentTask).contains(subtaskId) && !nextOf && parentTask.isTaskSubtasksSequentialOrder()
        } else false
    }

    /**
     * Walks the future subtasks in order, marking each incomplete until the given id. For example,
     * future [b, c, d] with id d marks b and c; an id that is not found marks all three.
     */
    fun resolveFormerSubtasks(subtaskId: String, taskItem: TaskItem? = null) {
        val parentTask = taskItem ?: taskManager.mostRecentVersionOf(task)
        val future = taskManager.futureSubtasks(parentTask)
        for (subtask in future) {
            if (subtask.id == subtaskId) break
            else makeUnResolvedOrAbortedTask(subtask, parentTask)
        }
    }

    private fun confirmToContinueOrNot(block: () -> Unit) {
        DialogActivity.forConfirmingAction(block).apply {
            message = getString(R.string.task_evidence_label_label_something_incomplete)
            startFrom(this@TaskActivity)
        }
    }

    /**
     * For a subtask, uses the parent's template flag; otherwise returns a reset copy, and null
     * stays null.
     */
    private fun TaskItem.shortcutEvidence(isSubtask: Boolean = true): TaskItem.Evidence? {
        return if (isSubtask) taskManager.shortcutEvidence(this, this@TaskActivity.isTemplate) else taskManager.shortcutEvidence(this)?.reset()
    }

    /**
     * Nothing happens without an id. The device's time zone id is sent with the request, and the
     * result is handled on the UI thread.
     */
    private fun downloadTask() {
        val id = task.id ?: return
        networkServices.tasksAPI.getDownloadUrl(id, TimeZone.getDefault().id).subscribeOnceUI {
            it.onSuccess(TaskActivityDownloadOpener(this@TaskActivity))
            it.onError(TaskActivityDownloadError(this@TaskActivity))
        }
    }

    /**
     * The keys below are shared by onCreate and both launch helpers; changing one breaks reading
     * extras written under the old key.
     */
    companion object {
        var isOpen = false
        private const val keyShowEditor = "show.editor"
        private const val keyShowStatus = "show.status"
        private const val keyShowAction = "show.action"
        private const val keyAutoStart = "auto.start"
        private const val keyDialogue = "dialog.theme"
        private const val keyTask = "task"
        private const val keyTaskId = "task.id"
        private const val keyJoinId = "join.id"
        private const val keyNeedScan = "need.scan"

        /**
         * A null activity makes this a no-op. The id and the JSON are both sent; a null task id
         * makes the new screen's onCreate throw.
         */
        fun startForTask(activity: Activity?, task: TaskItem, showEditor: Boolean = false, showStatus: Boolean = true, showAction: Boolean = true, autoStart: Boolean = false, dialogueTheme: Boolean = false, needScan: Boolean = true) {
            activity?.let {
                it.startActivity(Intent(activity, TaskActivity::class.java).apply {
                    val taskJson = JSONUtil.getMoshi().adapter(TaskItem::class.java).toJson(task)
                    putExtra(keyTaskId, task.id)
                    putExtra(keyShowEditor, showEditor)
                    putExtra(keyShowStatus, showStatus)
                    putExtra(keyShowAction, showAction)
                    putExtra(keyAutoStart, autoStart)
                    putExtra(keyDialogue, dialogueTheme)
                    putExtra(keyNeedScan, needScan)
                    putExtra(keyTask, taskJson)
                })
            }
        }

        /**
         * The task passed is the parent. Editor, status, action and dialogue extras are not set,
         * so onCreate falls back to their defaults: no editor, status and actions shown, normal
         * layout.
         */
        fun startForJoin(activity: Activity?, task: TaskItem, join: TaskJoin, autoStart: Boolean = false, needScan: Boolean = true) {
            activity?.let {
                it.startActivity(Intent(activity, TaskActivity::class.java).apply {
                    val taskJson = JSONUtil.getMoshi().adapter(TaskItem::class.java).toJson(task)
                    putExtra(keyTaskId, task.id)
                    putExtra(keyJoinId, join.id)
                    putExtra(keyNeedScan, needScan)
                    putExtra(keyAutoStart, autoStart)
                    putExtra(keyTask, taskJson)
                })
            }
        }

    }
}
