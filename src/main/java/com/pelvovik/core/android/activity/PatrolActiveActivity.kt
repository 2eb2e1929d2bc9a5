/*
 * Runs the screen for the active patrol. onCreate loads the patrol from PatrolManager and finishes
 * at once if there is none. Once the map fragment reports its artists, the patrol dialog and map
 * markers are built. Scanned codes go through onScanned, reallyOnScanned, reallyScan and
 * reallyReallyScan, which either clone and open the location's task or submit the code; setPatrol
 * then stores the returned patrol and redraws the dialog and map. onResume records outcomes of
 * tasks that have been resolved, and patrolFinished clears the active patrol and shows a
 * completion dialog that closes the screen.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.maps.MapButtonFragment
import com.pelvovik.core.android.maps.MapArtist
import com.pelvovik.core.android.dialogs.DialogArtist
import com.pelvovik.core.android.dialogs.DialogCheckpoint
import com.pelvovik.core.android.dialogs.DialogPatrol
import com.pelvovik.core.android.model.entity.Patrol
import com.pelvovik.core.android.model.entity.Role
import com.pelvovik.core.android.model.extensions.allCheckPoints
import com.pelvovik.core.android.service.LocationManager
import com.pelvovik.core.android.service.PatrolManager
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.view.AlwaysImageButton

class PatrolActiveActivity : SRBaseActivity() {

    /**
     * Current patrol snapshot; replaced by setPatrol after every submitted code or recorded task
     * outcome, and read by the scan and finish paths.
     */
    private lateinit var patrol: Patrol
    /**
     * Stays false until the first onResume, so the single-point check that onCreate already ran is
     * only repeated on later resumes.
     */
    private var initialized = false

    private val patrolManager = PatrolManager.getInstance()
    private val taskManager = TaskManager.getInstance()
    private lateinit var mapArtist: MapArtist
    private lateinit var dialogPatrol: DialogPatrol
    private lateinit var dialogArtist: DialogArtist
    private lateinit var mapFragment: MapButtonFragment

    /**
     * Registered as a field initializer so the launcher exists before the activity starts; a null
     * result does nothing.
     */
    private val barcodeLauncherHandler =
        BarcodeScannerActivity.launcherAndHandler(this) { result ->
            result?.onSuccess {
                onScanned(it)
            }
            result?.onError { exception ->
                showSnackBar(exception.localizedMessage)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_active_patrol)
        // With no active patrol the screen finishes and returns before the map fragment or
        // listeners are wired.
        patrolManager.getActivePatrol().let {
            if (it == null) {
                finish()
                return
            }
            patrol = it
        }

        mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as MapButtonFragment
        // The map and dialog artists are not usable until the fragment calls back, so dialog setup
        // waits for this hook.
        mapFragment.onArtistsCreated = {
            onArtistsCreated()
        }
        mapFragment.leftButton.setOnClickListener {
            leftButtonClicked()
        }
        mapFragment.onLocationChanged = {
            //Does nothing for this activity
        }
        mapFragment.view!!.findViewById<AlwaysImageButton>(R.id.leftButton).setImageResource(R.drawable.icon_incident_report)

        val patrolDefinition = patrol.patrolDefinition
        // Surfaces are only handed to the map when the definition has a surface id; a null surface
        // list leaves the map unchanged.
        if (patrolDefinition?.surfaceId != null) {
            patrol.patrolDefinition?.surfaces?.let {
                mapFragment.setMaps(it)
            }
        }

        taskManager.refreshTasks()
        handleSinglePointPatrol()
    }

    /**
     * Reads the patrol from the manager rather than the field, because onResume may have recorded
     * task outcomes since. Example: the defined location has taskId set, the created task is
     * resolved unsuccessfully and a qrCode exists, so patrolComplete is true and the status is
     * RESOLVED_INCOMPLETE. If the template task has not been cloned yet, task is null and the
     * patrol is not completed.
     */
    private fun handleSinglePointPatrol() {
        val patrol = patrolManager.getActivePatrol() ?: return
        //Check if it's a single location patrol
        val allCheckpoints = patrol.locations.allCheckPoints()
        if (allCheckpoints == null || allCheckpoints.isEmpty()) {
            log("Single point patrol has been started")
            val firstLocation = patrol.firstLocation
            val definedLocation = firstLocation?.definedLocation
            val task = firstLocation?.taskId?.let { taskManager.getTaskWithId(it) }
            // Complete only when the first location has a QR code and does not still owe a task. A
            // defined taskId counts as done once the task made for it is resolved.
            val patrolComplete = (
                !(definedLocation?.taskId != null && task?.isResolved() != true) &&
                    (definedLocation?.qrCode != null)
                )
            if (firstLocation != null && definedLocation != null && patrolComplete) {
                // With skipped checkpoints, or a task not resolved as complete, the patrol
                // resolves as incomplete rather than successful.
                val status = if (patrol.hasSkippedCheckpoints() || task?.isResolvedSuccessfully() == false) {
                    Patrol.Status.RESOLVED_INCOMPLETE
                } else {
                    Patrol.Status.RESOLVED_SUCCESSFUL
                }
                // patrolFinished then clears the active patrol and shows the completion dialog.
                PatrolManager.getInstance().resolvePatrol(status)
                patrolFinished()
            }
        }
    }

    private fun leftButtonClicked() {
        BaseApplication.instance.launchIncidentReportActivity(this)
    }

    private fun onArtistsCreated() {
        // Guards get no back button; onBackPressed also ignores back presses for them.
        val showBack = !PersistenceServices.getInstance().isUser(Role.GUARD)
        mapArtist = mapFragment.mapArtist
        dialogArtist = mapFragment.dialogArtist
        dialogPatrol = DialogPatrol(dialogArtist).apply {
            backButton.visibleOrGone(showBack)
            backClicked = {
                onBackPressed()
            }
            scanClicked = {
                barcodeLauncherHandler.launch(null)
            }
            show()
        }
        // Debug codes enter the same delayed onScanned path as camera scans.
        DebugActivity.bindIfEnabledTo(this, dialogPatrol.scanButton) { qrCode -> this.onScanned(qrCode) }
        mapArtist.recenter(false)
        setPatrol(patrol)
    }

    override fun onResume() {
        super.onResume()
        val patrol = patrolManager.getActivePatrol()
        // Before the artists exist, onArtistsCreated calls setPatrol itself. A missing active
        // patrol here means it was cleared elsewhere, so the finish flow runs.
        if (mapFragment.artistsCreated()) {
            if (patrol != null) {
                setPatrol(patrol)
            } else {
                patrolFinished()
            }
        }

        if (patrol != null) {
            patrol.firstLocation?.let { firstLocation ->
                val firstTaskAssociation = firstLocation.definedLocation?.taskId
                val secondTaskAssociation = firstLocation.taskId
                firstTaskAssociation?.let {
                    if (secondTaskAssociation == null) {
                        cloneAndStartTask(firstTaskAssociation)
                    } else if (firstLocation.taskSuccessful == null || !firstLocation.taskSuccessful!!) {
                        val task = taskManager.getTaskWithId(secondTaskAssociation)
                        if (task == null) {
                            //Task not found; nothing to do
                        } else if (!task.isResolved()) {
                            if (!TaskActivity.isOpen) {
                                TaskActivity.startForTask(this, task)
                            }
                        } else {
                            //Task resolved: record its outcome on the patrol
                            patrolManager.setTaskSuccessAtFirstLocation(task.isResolvedSuccessfully())
                            taskManager.setTaskAssignee(task, null)
                            // The manager's patrol is reloaded because recording the outcome
                            // changed it.
                            this.patrolManager.getActivePatrol()?.apply { setPatrol(this) }
                        }
                    }
                }
            }
        }

        if (patrol != null) {
            val locations = patrol.locations
            if (locations != null) {
                // Every location with a task whose outcome is not yet recorded is checked. A
                // resolved task records its outcome, and the location's QR code is then submitted
                // straight through reallyReallyScan, bypassing the task clone in reallyScan.
                locations.forEach {
                    val taskAssociation = it.taskId
                    if (taskAssociation != null && it.taskSuccessful == null) {
                        val task = taskManager.getTaskWithId(taskAssociation)
                        if (task == null) {
                            //Task not found; nothing to do
                        } else if (!task.isResolved()) {
                            if (!TaskActivity.isOpen) {
                                TaskActivity.startForTask(this, task)
                            }
                        } else {
                            //Task resolved: record its outcome and submit the checkpoint
                            patrolManager.setTaskSuccessAtLocation(it, task.isResolvedSuccessfully())
                            taskManager.setTaskAssignee(task, null)
                            it.definedLocation?.qrCode?.apply {
                                reallyReallyScan(this)
                            }
                        }
                    }
                }
            }
        }

        if (initialized) {
            handleSinglePointPatrol()
        } else {
            initialized = true
        }
    }

    //Waits for a task refresh, then clones the template; retries at most three times
    private fun cloneAndStartTask(templateId: String, tries: Int = 0) {
        if (tries > 2) {
            return
        }
        showProgress(true)
        taskManager.tasksUpdated.subscribeOnceUI {
            val task = taskManager.cloneTaskByIdAndAssignMe(templateId)
            if (task == null) {
                cloneAndStartTask(templateId, tries + 1)
            } else {
                showProgress(false)
                patrolManager.setTaskAtFirstLocation(task)
                if (!TaskActivity.isOpen) {
                    TaskActivity.startForTask(this, task)
                }
            }
        }
        taskManager.refreshTasks()
    }

    override fun onStart() {
        super.onStart()
        // isOpen is shared by the class and stays true while the screen is only backgrounded; it
        // is reset only when stopping while finishing.
        isOpen = true
    }

    override fun onStop() {
        super.onStop()
        if (isFinishing) isOpen = false
    }

    fun onScanned(code: String) {
        // Codes are handled 250 ms later rather than at once.
        after(250) { reallyOnScanned(code) }
    }

    private fun reallyOnScanned(code: String) {
        val patrol = patrol
        // The next expected code is taken at once. A later code skips checkpoints, so
        // DialogCheckpoint asks for confirmation first, and either answer brings the patrol dialog
        // back. Any other code shows an error.
        if (code == patrol.nextCode()) {
            reallyScan(code)
        } else if (patrol.futureCodes().contains(code)) {
            DialogCheckpoint(dialogArtist).apply {
                setPatrolAndCode(this@PatrolActiveActivity.patrol, code)
                negativeAction = {
                    dialogPatrol.show()
                }
                positiveAction = {
                    dialogPatrol.show()
                    reallyScan(code)
                }
                show()
            }
        } else {
            showError(getString(R.string.error_invalid_qr_code), R.drawable.icon_scan_notification)
        }
    }

    /**
     * When the location defines a task template and the clone succeeds, the task is recorded and
     * opened instead of submitting the code; onResume submits the code once that task is resolved.
     * A failed clone falls through to a direct submit.
     */
    private fun reallyScan(code: String) {
        val patrol = patrol
        val location = patrol.locationWithCode(code)
        val taskId = location?.definedLocation?.taskId
        if (taskId != null) {
            val task = taskManager.cloneTaskByIdAndAssignMe(taskId)
            if (task != null) {
                patrolManager.setTaskAtLocation(location, task)
                if (!TaskActivity.isOpen) {
                    TaskActivity.startForTask(this, task)
                }
                return
            }
        }
        reallyReallyScan(code)
    }

    private fun reallyReallyScan(code: String) {
        // submitCode returns the updated patrol, which becomes the screen's state.
        val newPatrol = patrolManager.submitCode(code)
        setPatrol(newPatrol)
    }

    private fun setPatrol(patrol: Patrol) {
        this@PatrolActiveActivity.patrol = patrol
        if (::dialogPatrol.isInitialized) {
            dialogPatrol.setPatrol(patrol)
        }
        //If the user location is available, show it in the maps.
        try {
            val currentLocationUser = patrol.copy(patroller = LocationManager.getInstance().myUserWithCurrentLocation())
            // Earlier patrol items are removed first so the patroller marker is not drawn twice.
            mapArtist.removeItemsForIdsMatching("patrol")
            mapArtist.add(currentLocationUser)
            mapArtist.moveTo(currentLocationUser)
            mapFragment.visibleSurfaceIdToArtists.forEach { (_, artist) -> artist.add(currentLocationUser) }
        } catch (exception: Exception) { }
        // A patrol resolved by this submit ends the screen.
        if (patrol.isResolved()) {
            patrolFinished()
        }
    }

    private fun patrolFinished() {
        if (patrolManager.getActivePatrol() != null) {
            patrolManager.clearActivePatrol()
        }
        taskManager.syncSoon()
        // Read before the 100 ms delay from the last patrol snapshot held by the field.
        val hasNotSkippedCheckpoints = patrol.hasNotSkippedCheckpoints()
        after(100) {
            ImageDialogActivity.forCompletedPatrol(hasNotSkippedCheckpoints).apply {
                // Closing the completion dialog finishes both the dialog and this activity.
                closeAction = {
                    finish()
                    this@PatrolActiveActivity.finish()
                }
                startFrom(this@PatrolActiveActivity)
            }
        }
    }

    override fun onBackPressed() {
        // Guards cannot leave an active patrol with back.
        if (PersistenceServices.getInstance().isUser(Role.GUARD)) {
            return
        }
        DialogActivity.OldBuilder().apply {
            title = getString(R.string.label_close_patrol_label)
            message = getString(R.string.save_progress_message_label)
            negativeString = getString(R.string.discard_action)
            negativeAction = { abortPatrol() }
            positiveString = getString(R.string.save_action)
            // Saving only closes the screen; the active patrol is not cleared, so it can be
            // resumed.
            positiveAction = {
                this@PatrolActiveActivity.finishActivity(BuiltActivity.BUILT_ACTIVITY)
                this@PatrolActiveActivity.finish()
            }
            backAllowed = true
            startFrom(this@PatrolActiveActivity)
        }
    }

    private fun abortPatrol() {
        val patrol = patrol
        // A patrol without an id is only cleared from the manager, while one with an id is aborted
        // through it.
        if (patrol.id == null) {
            patrolManager.clearActivePatrol()
        } else {
            patrolManager.abortActivePatrol()
        }
        finishActivity(BuiltActivity.BUILT_ACTIVITY)
        finish()
    }

    companion object {
        var isOpen = false
    }
}
