package com.pelvovik.core.android.service

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.Debuggable
import com.pelvovik.core.android.model.entity.Distress
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.network.DistressAPI
import com.pelvovik.core.android.model.network.DistressStatusRequest
import com.pelvovik.core.android.notifications.NotificationManager
import com.pelvovik.core.android.util.typeclasses.ObservableError
import com.pelvovik.core.android.util.typeclasses.Result
import com.pelvovik.core.android.util.typeclasses.subscribeOnce

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.Timer
import java.util.TimerTask

import okhttp3.ResponseBody

/**
 * Manager for all distress calls and interactions regardless of role
 * (distressee, distress responder).
 */
class DistressManager : Debuggable {

    companion object {
        private lateinit var instance: DistressManager
        /**
         * Single accessor for this class
         */
        fun getInstance() = instance
    }

    init {
        // Each construction replaces the shared instance, so the last one built is what callers
        // see.
        instance = this
        debugSubscribe()
    }

    /**
     * Both are captured at construction, so those singletons must exist before this class is
     * created.
     */
    private val persistenceServices = PersistenceServices.getInstance()
    private val baseApplication = BaseApplication.instance

    private val distressAPI: DistressAPI
        get() = NetworkServices.getInstance().distressAPI

    // ----- distresses ---------------------------------------------------------------------------

    /**
     * Pushes an event whenever `distresses` is refreshed.
     */
    val distressesUpdated = PublishSubject.create<Unit>()
    var distresses: List<Distress> = listOf()
        private set

    /**
     * Update `distresses` with current information.
     */
    fun refreshDistresses() {
        // Only a success replaces `distresses` and emits; an error leaves the old list and pushes
        // no event.
        fetchDistresses().subscribeOnce {
            it.onSuccess { result ->
                distresses = result
                distressesUpdated.onNext(Unit)
            }
        }
    }

    // ----- active distress ----------------------------------------------------------------------

    /**
     * Latest location-update response received while a status update is in progress.
     */
    internal var lastLocationUpdateDistress: Distress? = null

    /**
     * Distress this client is a responder or distressee in.
     */
    var activeDistress: Distress? = null
        get() = field
        set(value) {
            field = value
            activeDistressUpdated.onNext(Unit)

            // Any unresolved distress, including a location-update response, re-arms polling, so
            // polling continues every 5 seconds until a resolved distress or null is set.
            if (value != null && value.isNotResolved) {
                val visibleActivity = ActivityManager.getInstance().visibleActivity
                // Strings are read from the visible activity when one exists, otherwise from the
                // application.
                val activity = visibleActivity ?: BaseApplication.instance
                // Tray notification id for the active distress.
                NotificationManager.getInstance().passiveNotificationToTray(
                    99910,
                    activity.getString(R.string.emergency_label),
                    activity.getString(R.string.distress_in_progress),
                    R.drawable.icon_tray_distress,
                    sticky = false
                )
                pollLater()
            } else {
                // Same id as the tray notification above, so this removes exactly that entry.
                NotificationManager.getInstance().removeFromTray(99910)
            }
        }
    /**
     * Push events when active distress is set.
     */
    val activeDistressUpdated = PublishSubject.create<Unit>()
    /**
     * Errors from status updates of the active distress.
     */
    val activeDistressErrors = PublishSubject.create<Throwable>()

    private val pollingMillis = 5_000L

    private var timerTask: TimerTask? = null

    /**
     * Schedule the next location update for the active distress.
     *
     * Always cancels any pending one first. Sets `timerTask`.
     */
    internal fun pollLater() {
        // Cancelling keeps at most one poll pending; without it each setter call would add another
        // timer and multiply requests.
        timerTask?.cancel()
        val task = object : TimerTask() {
            override fun run() {
                pollNow()
            }
        }
        // A new Timer thread is created for each poll, so pollNow and everything it triggers run
        // off the main thread.
        Timer().schedule(task, pollingMillis)
        timerTask = task
    }

    /**
     * Immediately send the current location to the active distress.
     */
    private fun pollNow() {
        debugToast("Sending location.")
        // Stops polling silently once no distress is active.
        val activeDistress = activeDistress ?: return
        // These exceptions are thrown on the Timer thread, outside any subscription, and no
        // further poll is scheduled.
        val activeDistressId = activeDistress.id ?: throw Exception("Trying to refresh distress with no ID.")
        val myPoint = LocationManager.getInstance().myPoint
            ?: throw Exception("In distress with no location.")

        val locationUpdate = distressAPI.updateLocation(activeDistressId, myPoint)
        locationUpdate.subscribeOnce {
            it.onSuccess { setDistressFromLocationUpdate(it) }
            // Failed updates retry after the same 5-second delay; success reschedules through the
            // activeDistress setter.
            it.onError { pollLater() }
        }
    }

    /**
     * Apply the distress returned by a location update, or keep it aside while a status
     * update is in progress.
     *
     * @param distressFromResponse The distress returned by the location update.
     */
    internal fun setDistressFromLocationUpdate(distressFromResponse: Distress) {
        debugToast("Distress updated.")
        // While a status update is pending, a location response would overwrite the new status
        // with stale data, so it is only stored; setDistressFromStatusUpdate or the error fallback
        // applies it later.
        if (isUpdatingStatus) {
            lastLocationUpdateDistress = distressFromResponse
        } else {
            // Drops responses for a distress that is no longer active, e.g. one that finished
            // after activeDistress changed.
            if (distressFromResponse.id == this.activeDistress?.id) {
                this.activeDistress = distressFromResponse
            }
        }
    }

    // ----- status -------------------------------------------------------------------------------

    /**
     * Update the active distress with this new status.
     *
     * @param status The destination status for the active distress.
     * @throws Exception A few possible causes:
     * - No distress is currently active.
     * - Can't get location.
     */
    @Throws(Exception::class)
    fun transitionToStatus(status: Distress.Status) {
        val myPoint = LocationManager.getInstance().myPoint
            ?: throw Exception("No location to update distress status.")
        val activeDistress = activeDistress
        val activeDistressId = activeDistress?.id ?: throw Exception("In distress with no ID.")
        // The same point is sent for both the distressee and the responder positions.
        val statusRequest = DistressStatusRequest(myPoint, myPoint, status)

        // Set before the request so that location-update responses arriving meanwhile are held in
        // lastLocationUpdateDistress instead of overwriting the status about to be applied.
        isUpdatingStatus = true
        val request = distressAPI.updateStatus(activeDistressId, statusRequest)
        request.subscribeOnce {
            it.onSuccess { setDistressFromStatusUpdate(it) }
            // On failure isUpdatingStatus is reset only when a held location response exists;
            // otherwise it stays true and later location responses keep being held rather than
            // applied.
            it.onError {
                activeDistressErrors.onNext(it)
                // Fall back to the latest location-update response, if any.
                lastLocationUpdateDistress?.let { setDistressFromStatusUpdate(it) }
            }
        }
    }

    private var isUpdatingStatus = false

    /**
     * Clears the pending-status flag and the held response before assigning, since the
     * activeDistress setter calls pollLater and a quick response must not be diverted again.
     */
    internal fun setDistressFromStatusUpdate(distressFromResponse: Distress) {
        isUpdatingStatus = false
        lastLocationUpdateDistress = null
        activeDistress = distressFromResponse
        // The setter already scheduled a poll for unresolved distresses; calling pollLater again
        // cancels that task and reschedules, so only one poll stays pending. Resolved distresses
        // still get one more poll here.
        pollLater()
    }

    // ----- interactions -------------------------------------------------------------------------

    /**
     * Create a call for help - in other words, start a distress.
     *
     * @return Success: New distress model object. Error: Message of what prevented the start.
     */
    fun startDistress(): Observable<Result<Distress>> {
        // Missing location is reported as an error Observable, but a missing user or a null result
        // from withLocation throws instead.
        val location = LocationManager.getInstance().myLocation
        if (location == null) {
            return ObservableError(
                    baseApplication.getString(R.string.error_no_location)
            )
        } else {
            val user = persistenceServices.user
            if (user != null) {
                val distressee = user.withLocation(location)
                if (distressee != null) {
                    return distressAPI.create(distressee)
                }
            }
        }

        // Also reached when withLocation returns null, so the message covers more than a missing
        // user.
        throw Exception("No user to start distress.")
    }

    /**
     * Distresses of the current user.
     */
    fun fetchMyDistresses(): Observable<Result<List<Distress>>> = distressAPI.getForUser()

    /**
     * Get open distresses for region/security group.
     *
     * @return Success: Get all distress objects specified by arguments. Error: Why it can't
     *         collect them.
     */
    fun fetchDistresses(): Observable<Result<List<Distress>>> {
        val user = persistenceServices.user
        if (user != null) {
            val general = user.general
            if (general != null) {
                val regionId = general.regionId
                if (regionId == null) {
                    return ObservableError(
                            baseApplication.getString(R.string.error_missing_region)
                    )
                }
                val securityCompanyId = general.securityCompanyId
                if (securityCompanyId == null) {
                    return ObservableError(
                            baseApplication.getString(R.string.error_missing_company)
                    )
                }
                // Differs from fetchUnresolvedDistresses only by the trailing true argument.
                return distressAPI.getDistresses(regionId, securityCompanyId, true)
            }
        }

        // Reached when there is no user or the user has no general section; a missing region or
        // company becomes an error Observable instead.
        throw Exception("No user to get distresses.")
    }

    /**
     * Get unresolved distresses for region/security group.
     *
     * @return Success: Get all distress objects specified by arguments. Error: Why it can't
     *         collect them.
     */
    fun fetchUnresolvedDistresses(): Observable<Result<List<Distress>>> {
        val user = persistenceServices.user
        if (user != null) {
            val general = user.general
            if (general != null) {
                val regionId = general.regionId
                if (regionId == null) {
                    return ObservableError(
                            baseApplication.getString(R.string.error_missing_region)
                    )
                }
                val securityCompanyId = general.securityCompanyId
                if (securityCompanyId == null) {
                    return ObservableError(
                            baseApplication.getString(R.string.error_missing_company)
                    )
                }
                return distressAPI.getDistresses(regionId, securityCompanyId)
            }
        }

        throw Exception("No user to get distresses.")
    }

    /**
     * Cancel a call for help by a distressee.
     *
     * @param distressId Unique ID of distress.
     * @return Success: Observable generic value of nothing.
     */
    fun abortDistress(distressId: String): Observable<Result<ResponseBody>> {
        return distressAPI.abort(distressId)
    }

    /**
     * Accept a distress call by a responder.
     *
     * @param distressId Unique ID of distress.
     * @return Success: Distress model object from server. Error: Why it can't info be updated.
     */
    fun acceptDistress(distressId: String): Observable<Result<Distress>> {
        val location = LocationManager.getInstance().myLocation
        if (location == null) {
            return ObservableError(
                    baseApplication.getString(R.string.error_no_location)
            )
        } else {
            val user = persistenceServices.user
            if (user != null) {
                val responder = user
                        .withLocation(location)
                        .withStatusAvailable()
                return distressAPI.accept(distressId, responder)
            }
        }

        throw Exception("No user to start distress.")
    }

    /**
     * Responder declines response to a distress. Set status back to new.
     *
     * @param distressId Unique ID of distress.
     * @return Success: Distress model object from server. Error: Why it can't info be updated.
     */
    fun declineDistress(distressId: String): Observable<Result<Distress>> {
        val myPoint = LocationManager.getInstance().myPoint
                ?: throw Exception("No location to update distress status.")
        // Status NEW hands the distress back; the caller passes the id, so this does not need an
        // active distress.
        val statusRequest = DistressStatusRequest(
                location = myPoint,
                point = myPoint,
                status = Distress.Status.NEW
        )
        return distressAPI.updateStatus(distressId, statusRequest)
    }

    /**
     * Send an assign request for this user on the distress.
     *
     * @param distressId Unique ID of distress.
     * @param user The user to send with the assign request.
     * @return Success: Distress model object from server. Error: Why it can't info be updated.
     */
    fun assignDistress(distressId: String, user: User): Observable<Result<Distress>> =
        distressAPI.assign(distressId, user)


    // query methods------------------------------------------------------------------------------

    /**
     * List of IDs of those this client has already requested to respond.
     */
    var alreadyRequestedDistressIds = listOf<String>()

    /**
     * Remember that this distress has already been requested.
     */
    fun addRequestedDistress(distress: Distress) {
        val id = distress.id ?: return
        // Appends without a duplicate check; a repeated id does not change the contains test.
        alreadyRequestedDistressIds += id
    }

    /**
     * For instant notifications, determine if the notification about this distress should be shown.
     *
     * @param distress Result from center service.
     * @return `true` if should show notification, `false` if already handled.
     */
    fun shouldRequestDistress(distress: Distress): Boolean {
        // True unless the current user is this distress's distressee, so nobody is asked to
        // respond to their own call.
        val wantHelp = persistenceServices.userId != distress.distressee?.general?.id
        val currentlyAssignedToMe = distress.currentStatus == Distress.Status.NEW_ASSIGNED
                && distress.responder?.general?.id == persistenceServices.userId
        // A NEW distress is offered only once per id requested through addRequestedDistress; an
        // assignment to this user is shown regardless.
        val readyForResponder = distress.currentStatus == Distress.Status.NEW
                && !alreadyRequestedDistressIds.contains(distress.id)

        return wantHelp && (currentlyAssignedToMe || readyForResponder)
    }

    // ----- debug --------------------------------------------------------------------------------

    override fun debugProcess(ids: List<String>, index: Int): Any? = when (index) {
        // Index 0 shows the active distress in debug output; other indexes show a dash.
        0 -> activeDistress
        else -> "-"
    }
}
