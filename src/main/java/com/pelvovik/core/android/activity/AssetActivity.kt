/*
 * Shows one asset's details and runs its handover workflow: the asset is fetched by id on every
 * resume, and setAsset redraws the whole screen from it. setAsset also decides which actions the
 * left and right buttons offer, based on the asset's status, whether the stored user is a
 * supervisor, and whether the screen was opened with fromMyAsset. Each action calls the assets
 * API, and the asset returned on success goes back through setAsset, so the screen always shows
 * the server's latest state. Handing over runs through giveAsset, reallyGiveAsset(),
 * selectReceiver and reallyGiveAsset(receiver), with optional confirmation and receiver-picking
 * screens between the steps.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Asset
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.entity.Role
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.extensions.mainCategoryStringResource
import com.pelvovik.core.android.model.extensions.roleStringResource
import com.pelvovik.core.android.model.extensions.statusImageResource
import com.pelvovik.core.android.model.extensions.statusStringResource
import com.pelvovik.core.android.model.network.APIData
import com.pelvovik.core.android.model.network.AcknowledgeRequest
import com.pelvovik.core.android.model.network.HandoverRequest
import com.pelvovik.core.android.model.network.ReturnRequest
import com.pelvovik.core.android.service.EventManager
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI

class AssetActivity : BuiltActivity() {

    /**
     * Carries the asset id and the fromMyAsset flag. Both are read back by casting superBuilder,
     * so this activity must be started through this Builder or the casts in onResume and setAsset
     * fail.
     */
    class Builder(val assetId: String, val fromMyAsset: Boolean = false) : BuiltActivity.BuilderFor<AssetActivity>(AssetActivity::class.java)

    /**
     * Assigned only in setAsset. The action handlers read it, and their listeners are only
     * attached inside setAsset, so a click cannot reach them before it is set.
     */
    private lateinit var asset: Asset
    /**
     * Local task list, used for task counts and task lists when the viewer is not treated as a
     * supervisor.
     */
    private val taskManager = TaskManager.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_asset)
        findViewById<ImageView>(R.id.backButton).setOnClickListener { onBackPressed() }
    }

    /**
     * Fetching here rather than in onCreate reloads the asset each time the screen returns to the
     * foreground, for example after a dialog or picker screen it started has closed.
     */
    override fun onResume() {
        super.onResume()
        val builder = superBuilder as Builder
        fetchAsset(builder.assetId)
    }

    private fun fetchAsset(assetId: String) {
        NetworkServices.getInstance().assetsAPI.getAssetWithId(assetId).subscribeOnceUI {
            it.onSuccess { setAsset(it) }
            // On failure the previously shown asset, if any, stays on screen and only a snackbar
            // appears.
            it.onError { showSnackBar(getString(R.string.error_could_not_fetch_asset_details)) }
        }
    }

    /**
     * Rebuilds every view and listener from the given asset. It runs after the first fetch and
     * after every successful action, so it must leave each button's text, listener and visibility
     * consistent on each call.
     */
    fun setAsset(asset: Asset) {
        this.asset = asset
        findViewById<ImageView>(R.id.imageView).glideBind(asset.imageUrl, this, R.drawable.placeholder_image)

        var leftButtonVisibility: Boolean
        var rightButtonVisibility: Boolean

        val currentStatus = asset.currentStatus
        // With no stored user, both role flags fall back to false, so the viewer gets the
        // non-supervisor path.
        val isSupervisor = PersistenceServices.getInstance().user?.isSupervisorOrHigher ?: false
        val isTeamLead = PersistenceServices.getInstance().user?.isTeamLead ?: false

        // The info text shows in two cases: a non-supervisor looking at a DEPLOYING asset, or a
        // supervisor looking at a RETURNING one. For example, a supervisor viewing an IN_USE asset
        // gets hasMessage false.
        val hasMessage = if ((isSupervisor == false) && currentStatus == Asset.Status.DEPLOYING) {
            true
        } else if ((isSupervisor == true) && currentStatus == Asset.Status.RETURNING) {
            true
        } else {
            false
        }

        findViewById<TextView>(R.id.infoTextView).visibleOrGone(hasMessage)

        findViewById<TextView>(R.id.titleTextView).text = getString(R.string.item_detail_label, getString(asset.mainCategoryStringResource()))
        findViewById<TextView>(R.id.nameTextView).text = asset.name
        findViewById<TextView>(R.id.descriptionTextView).text = asset.description
        findViewById<TextView>(R.id.statusTextView).text = getString(asset.statusStringResource())

        findViewById<LinearLayout>(R.id.assigneeButton).visibleOrGone(asset.currentAssignee != null)
        // Falls back to a dash when there is no assignee, although the assignee row is hidden in
        // that case anyway.
        findViewById<TextView>(R.id.assigneeTextView).text = asset.currentAssignee?.displayName() ?: "-"

        // The tagged task rows appear only when the application flag allows assets to have tasks,
        // whatever the count below turns out to be.
        findViewById<ScrollView>(R.id.mainLayout).childrenWithTag("tasks").visibleOrGone(BaseApplication.instance.appFlags.assetsCanHaveTasks)

        // Supervisors get the count from the server, while everyone else counts the local tasks
        // whose assetId matches. For example, 3 matching tasks produce the plural label with 3,
        // and 0 produce the no-tasks label. A successful reply with null data leaves the label
        // unchanged.
        if (isSupervisor == true && asset.id != null) {
            NetworkServices.getInstance().tasksAPI.getTasksOverview(listOf(asset.id)).subscribeOnceUI {
                it.onSuccess { tasks: APIData<List<TaskItem>> ->
                    tasks.data?.let { tasks: List<TaskItem> ->
                        findViewById<TextView>(R.id.tasksTextView).text = if (tasks.isNotEmpty()) getString(R.string.task_items_plural_label, tasks.size) else getString(R.string.label_no_tasks)
                    }
                }
                it.onError {
                    showSnackBar(it.localizedMessage)
                }
            }
        } else {
            taskManager.getTasks().filter { it.assetId == asset.id }.let {
                findViewById<TextView>(R.id.tasksTextView).text = if (it.isNotEmpty()) getString(R.string.task_items_plural_label, it.size) else getString(R.string.label_no_tasks)
            }
        }

        // The listener captures the role flags as they were in this setAsset call. A later
        // setAsset call replaces the listener with a fresh one.
        findViewById<LinearLayout>(R.id.tasksButton).setOnClickListener {
            asset.id ?: return@setOnClickListener
            if (isSupervisor) {
                // Supervisors fetch the tasks again on every tap, so the next screen never works
                // from a stale count.
                NetworkServices.getInstance().tasksAPI.getTasksOverview(listOf(asset.id)).subscribeOnceUI {
                    it.onSuccess { tasks: APIData<List<TaskItem>> ->
                        tasks.data?.let { tasks: List<TaskItem> ->
                            AddItemsActivity.forAssetTask(asset, tasks, true).startFrom(this)
                        }
                    }
                    it.onError {
                        showSnackBar(it.localizedMessage)
                    }
                }
            } else {
                // Non-supervisors get the local filtered list, and the third argument becomes
                // isTeamLead rather than the fixed true passed on the supervisor path.
                AddItemsActivity.forAssetTask(asset, taskManager.getTasks().filter { it.assetId == asset.id }, isTeamLead).startFrom(this)
            }
        }

        findViewById<TextView>(R.id.statusTextView).setCompoundDrawablesWithIntrinsicBounds(asset.statusImageResource(), 0, 0, 0)

        val builder = superBuilder as Builder
        // Supervisors managing the asset get actions depending on its status
        if (isSupervisor && builder.fromMyAsset == false) {
            // Every branch assigns both visibility flags. A button hidden in a branch keeps its
            // old text and listener from an earlier call, but stays hidden.
            when (currentStatus) {
                Asset.Status.AVAILABLE -> {
                    leftButtonVisibility = true
                    findViewById<Button>(R.id.leftButton).text = getString(R.string.action_make_unavailable)
                    findViewById<Button>(R.id.leftButton).setOnClickListener { makeUnAvailableAsset() }

                    rightButtonVisibility = true
                    findViewById<Button>(R.id.rightButton).text = getString(R.string.assign_action)
                    findViewById<Button>(R.id.rightButton).setOnClickListener { giveAsset() }
                }
                Asset.Status.UNAVAILABLE -> {
                    leftButtonVisibility = false

                    rightButtonVisibility = true
                    findViewById<Button>(R.id.rightButton).text = getString(R.string.action_make_available)
                    findViewById<Button>(R.id.rightButton).setOnClickListener { makeAvailableAsset() }
                }
                Asset.Status.DEPLOYING -> {
                    leftButtonVisibility = true
                    findViewById<Button>(R.id.leftButton).text = getString(R.string.action_make_unavailable)
                    findViewById<Button>(R.id.leftButton).setOnClickListener { makeUnAvailableAsset() }
                    rightButtonVisibility = false
                }
                Asset.Status.RETURNING -> {
                    leftButtonVisibility = true
                    findViewById<Button>(R.id.leftButton).text = getString(R.string.reject_action)
                    findViewById<Button>(R.id.leftButton).setOnClickListener { receiveAsset(accepted = false) }

                    rightButtonVisibility = true
                    findViewById<Button>(R.id.rightButton).text = getString(R.string.accept_action)
                    findViewById<Button>(R.id.rightButton).setOnClickListener { receiveAsset(accepted = true) }
                }
                Asset.Status.IN_USE -> {
                    leftButtonVisibility = true
                    findViewById<Button>(R.id.leftButton).text = getString(R.string.action_make_unavailable)
                    findViewById<Button>(R.id.leftButton).setOnClickListener { makeUnAvailableAsset() }

                    rightButtonVisibility = true
                    findViewById<Button>(R.id.rightButton).text = getString(R.string.action_request_return)
                    findViewById<Button>(R.id.rightButton).setOnClickListener { requestAsset() }
                }
                else -> {
                    leftButtonVisibility = false
                    rightButtonVisibility = false
                }
            }
        } else {
            // Only the current assignee gets actions here, and the two flags start out mutually
            // exclusive because they need different statuses. For example, DEPLOYING with isMe
            // true offers reject and accept, while IN_USE with isMe true offers only return.
            leftButtonVisibility = (currentStatus == Asset.Status.DEPLOYING) && (asset.currentAssignee?.isMe ?: false)
            rightButtonVisibility = (currentStatus == Asset.Status.IN_USE) && (asset.currentAssignee?.isMe ?: false)
            when {
                leftButtonVisibility -> {
                    findViewById<Button>(R.id.leftButton).text = getString(R.string.reject_action)
                    findViewById<Button>(R.id.leftButton).setOnClickListener { receiveAsset(accepted = false) }
                    // Accepting needs the right button too, so it is forced visible even though
                    // its flag started out false for DEPLOYING.
                    rightButtonVisibility = true
                    findViewById<Button>(R.id.rightButton).text = getString(R.string.accept_action)
                    findViewById<Button>(R.id.rightButton).setOnClickListener { receiveAsset(accepted = true) }
                }
                rightButtonVisibility -> {
                    findViewById<Button>(R.id.rightButton).text = getString(R.string.action_return)
                    // Returning reuses the give flow. Because the status is IN_USE, the receivers
                    // offered will be management roles, and the handover status will be RETURNING.
                    findViewById<Button>(R.id.rightButton).setOnClickListener { giveAsset() }
                }
            }
        }
        // Visibility is applied last, once for both buttons, after whichever branch above has set
        // their texts and listeners.
        findViewById<Button>(R.id.leftButton).visibleOrGone(leftButtonVisibility)
        findViewById<Button>(R.id.rightButton).visibleOrGone(rightButtonVisibility)
    }

    private fun requestAsset() {
        // Stops silently if there is no assignee or the assignee has no general id, since the
        // return request is addressed to that user id.
        val user = asset.currentAssignee ?: return
        val userId = user.general?.id ?: return
        val userDisplayName = user.displayName()
        val request = ReturnRequest(asset.id, asset.name)
        NetworkServices.getInstance().assetsAPI.requestReturn(userId, request).subscribeOnceUI {
            it.onSuccess { showSnackBar(getString(R.string.user_has_been_notified_label, userDisplayName)) }
            it.onError { showSnackBar(getString(R.string.error_cannot_handover_asset)) }
        }
    }

    private fun receiveAsset(accepted: Boolean) {
        // The asset must have an id; otherwise this throws from inside the click handler.
        val assetId = asset.id ?: throw Exception("Null asset ID trying to accept asset.")
        val request = AcknowledgeRequest(accepted)
        NetworkServices.getInstance().assetsAPI.acknowledge(assetId, request).subscribeOnceUI {
            it.onSuccess {
                // Redraws with the acknowledged asset first, so the screen shows the new status
                // before the confirmation or the rejection dialog appears.
                setAsset(it)
                receiveSuccessful(accepted)
            }
            it.onError {
                showSnackBar(getString(R.string.error_asset_acknowledge_fail))
            }

        }
    }

    fun receiveSuccessful(accepted: Boolean) {

        // A rejection opens a dialog whose report action starts an incident report. An acceptance
        // only shows a snackbar.
        if (accepted == false) {
            DialogActivity.OldBuilder().apply {
                title = getString(R.string.asset_handover_label)
                message = getString(R.string.label_asset_rejected)
                positiveString = getString(R.string.report_action)
                // activeEvent must be set before the report screen is launched. Guards get a
                // site-incident event, and all other roles get an asset-damaged one.
                positiveAction = {
                    if (PersistenceServices.getInstance().isUser(Role.GUARD)) {
                        EventManager.getInstance().apply {
                            activeEvent = Event(
                                    details = Event.Details(),
                                    general = Event.General(
                                            category = getString(R.string.event_category_site_incident),
                                            type = getString(R.string.type_other)
                                    ),
                                    operational = Event.Operational())
                        }
                    } else {
                        EventManager.getInstance().apply {
                            activeEvent = Event(details = Event.Details(), general = Event.General(
                                    category = getString(R.string.event_type_asset_incident),
                                    type = getString(R.string.event_type_asset_damaged)
                            ), operational = Event.Operational())
                        }


                    }
                    BaseApplication.instance.launchIncidentReportActivity(this@AssetActivity)
                    it.close()
                }
            }.startFrom(this@AssetActivity)
        } else {
            showSnackBar(getString(R.string.label_asset_confirmed))
        }
    }

    private fun giveAsset() {
        val currentStatus = asset.currentStatus

        // Only AVAILABLE and IN_USE assets whose type requires a handover ask for confirmation
        // first. Every other case, including a null type, goes straight to reallyGiveAsset.
        if (currentStatus == Asset.Status.AVAILABLE || currentStatus == Asset.Status.IN_USE) {
            val handoverRequired = asset.type?.handoverRequired ?: false
            if (handoverRequired) {
                DialogActivity.OldBuilder().apply {
                    title = getString(R.string.handover_required_title)
                    message = getString(R.string.labelue_confirm_asset)
                    negativeString = getString(R.string.cancel_action)
                    negativeAction = { it.close() }
                    positiveString = getString(R.string.confirm_action)
                    positiveAction = {
                        it.close()
                        reallyGiveAsset()
                    }
                }.startFrom(this)
            } else {
                reallyGiveAsset()
            }
        } else {
            reallyGiveAsset()
        }
    }

    private fun reallyGiveAsset() {
        // An AVAILABLE asset goes out to field roles, and any other status, for example IN_USE
        // being returned, goes to management roles.
        val eligibleRoles = if (asset.currentStatus == Asset.Status.AVAILABLE) {
            listOf(Role.RESPONDER, Role.DRIVER, Role.GUARD, Role.CLEANER, Role.MAINTAINER)
        } else {
            listOf(Role.MANAGER, Role.SUPERVISOR, Role.SECURITY_COMPANY_MANAGER)
        }

        val roles = eligibleRoles.map { it.toString() }

        NetworkServices.getInstance().usersAPI.getUsers(roles).subscribeOnceUI {
            it.onSuccess {
                // Users who are not logged in are dropped before any qualification filter runs.
                selectReceiver(it.filter { it.isLoggedIn })
            }
            it.onError {
                showSnackBar(getString(R.string.error_no_user_available))
            }
        }
    }

    /**
     * Narrows the candidates and opens a picker. The qualification filter applies only when the
     * asset is AVAILABLE and its type requires qualification; for example, 4 logged-in users with
     * 1 qualified leave a single choice.
     */
    fun selectReceiver(initialUsers: List<User>) {
        val currentStatus = asset.currentStatus
        var users = initialUsers
        if (currentStatus == Asset.Status.AVAILABLE) {
            if (asset.type?.qualificationRequired ?: false) {
                users = users.filter {
                    it.isQualifiedForAsset(asset)
                }
            }
        }

        // An empty list after filtering ends the flow with a snackbar, and no picker opens.
        if (users.isEmpty()) {
            showSnackBar(getString(R.string.error_no_user_available_to_receive_asset))
            return
        }

        PickItemActivity.WithChoices(users).apply {
            title = getString(R.string.title_select_receiver)
            adapter = { it.displayName() }
            subTextAdapter = { getString(it.roleStringResource()) }
            imageAdapter = { it.general?.photoUrl }
            // Hands the first chosen user to the overload that performs the handover.
            onSuccess = {
                reallyGiveAsset(chosen.first())
            }
            // The picker search matches a case-insensitive substring of the display name.
            matchesText = { user, string ->
                user.displayName().contains(string, true)
            }
        }.startFrom(this)
    }

    private fun reallyGiveAsset(receiver: User) {
        // IN_USE becomes RETURNING, and every other status becomes DEPLOYING. So an AVAILABLE
        // asset handed to a guard becomes DEPLOYING.
        val status = if (asset.currentStatus == Asset.Status.IN_USE) Asset.Status.RETURNING else Asset.Status.DEPLOYING
        // Needs a stored user to act as the giver; otherwise this throws.
        val usr = PersistenceServices.getInstance().user ?: throw Exception("My user is null trying to be giver of asset.")
        val assetId = asset.id ?: throw Exception("Null asset ID trying to accept asset.")
        val handover = HandoverRequest(usr, receiver, status)
        // On success the returned asset redraws the screen, and then the receiver's name is
        // reported in a snackbar.
        NetworkServices.getInstance().assetsAPI.handover(assetId, handover).subscribeOnceUI {
            it.onSuccess {
                setAsset(it)
                giveSuccessful(receiver.displayName())
            }
            it.onError {
                showSnackBar(getString(R.string.error_cannot_handover_asset))
            }
        }
    }

    fun giveSuccessful(name: String) {
        showSnackBar(getString(R.string.user_has_been_notified_label, name))
    }

    /**
     * Requires an asset id. On success the screen is redrawn with the returned asset before the
     * snackbar shows.
     */
    private fun makeAvailableAsset() {
        val assetId = asset.id ?: throw Exception("Null asset ID trying to accept asset.")
        NetworkServices.getInstance().assetsAPI.available(assetId).subscribeOnceUI {
            it.onSuccess { asset ->
                setAsset(asset)
                showSnackBar(getString(R.string.label_asset_available))
            }
            it.onError {
                showSnackBar(getString(R.string.error_asset_available))
            }
        }
    }

    /**
     * Mirrors makeAvailableAsset: it redraws with the returned asset on success, and on failure
     * shows the same error string that makeAvailableAsset uses.
     */
    private fun makeUnAvailableAsset() {
        val assetId = asset.id ?: throw Exception("Null asset ID trying to accept asset.")
        NetworkServices.getInstance().assetsAPI.unavailable(assetId).subscribeOnceUI {
            it.onSuccess {
                setAsset(it)
                showSnackBar(getString(R.string.label_asset_unavailable))
            }
            it.onError {
                showSnackBar(getString(R.string.error_asset_available))
            }
        }
    }
}
