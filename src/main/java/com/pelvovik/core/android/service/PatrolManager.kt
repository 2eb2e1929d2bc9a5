/*
 * Keeps the app's patrol state: the cached patrol definitions, the one active patrol, and a queue
 * of finished patrols waiting for upload. Each is saved to key-value storage as Moshi JSON, and
 * all three are restored when the singleton is built. A patrol starts from a scanned entry code:
 * the server is asked first, and the cached definitions are used for any failure other than four
 * recognised 422 codes, with every outcome emitted on outputPatrol. submitCode stamps later
 * checkpoints; scanning the last code resolves the patrol, queues it and clears the active slot.
 * sendAllSynchronous, usually launched on an IO coroutine, works through the queue with retries
 * and posts tray notifications, while debugProcess exposes the same state to text debug commands.
 */
package com.pelvovik.core.android.service

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.DebugActivity
import com.pelvovik.core.android.helper.Debuggable
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.entity.Patrol
import com.pelvovik.core.android.model.entity.PatrolDefinition
import com.pelvovik.core.android.model.entity.Site
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.network.APIError
import com.pelvovik.core.android.model.network.AssignPatrolRequest
import com.pelvovik.core.android.model.network.StartPatrolLocation
import com.pelvovik.core.android.model.network.StartPatrolRequest
import com.pelvovik.core.android.notifications.NotificationManager
import com.pelvovik.core.android.util.join
import com.pelvovik.core.android.util.serverDateFormat
import com.pelvovik.core.android.util.typeclasses.Result
import com.pelvovik.core.android.util.typeclasses.asErrorResult
import com.pelvovik.core.android.util.typeclasses.asResult
import com.pelvovik.core.android.util.typeclasses.subscribeOnce
import com.squareup.moshi.Types

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.Date
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.ResponseBody

/**
 * Class responsible for handling patrol services.
 *
 * Used as a singleton to facilitate usage without dependency injection.
 *
 * @property [instance] Singleton instance.
 * @property [definitionFromFirstCode] Gets the definition whose first location has this code, if one exists.
 * @property [startPatrolFromCode] Calls API to start a patrol from an entry-point QR code.
 * @property [startPatrolFromLocalCache] Starts a patrol from the cached definitions when the API call fails.
 */
class PatrolManager: Debuggable {

    // Initialisation

    private var patrolDefList: List<PatrolDefinition> = listOf()
    /**
     * Finished patrols not yet accepted by the server. Entries leave through removeCompletedPatrol
     * (after an upload succeeds or gets a 4xx reply) or through the debug "queue clear" command.
     */
    private var completedPatrolsList: MutableList<Patrol> = mutableListOf()
    /**
     * The single in-progress patrol; null means none is running, which startPatrolFromCode
     * requires before it starts another. Changes go through setActivePatrol so that each one is
     * saved at once.
     */
    private var activePatrol: Patrol? = null

    /**
     * Storage keys for the three saved pieces of state; renaming one leaves data already stored
     * under the old key unread.
     */
    private val keyActivePatrol = "patrol.services.patrol.active"
    private val keyCompletedPatrols = "patrol.services.patrol.instances"
    private val keyPatrolDefinitions = "patrol.services.patrol.definitions"

    /**
     * Both are read when the constructor runs, so BaseApplication.instance and PersistenceServices
     * must already be available by then.
     */
    private val baseApplication = BaseApplication.instance
    private val persistenceServices = PersistenceServices.getInstance()
    /**
     * These getters look the other singletons up on every access, so those singletons are not
     * needed while this constructor runs.
     */
    private val patrolAPI get() = NetworkServices.getInstance().patrolAPI
    private val locationManager get() = LocationManager.getInstance()
    private val notificationManager get() = NotificationManager.getInstance()
    /**
     * Emits the result of each attempt to start a patrol (the patrol itself, or a CodeException,
     * SiteException, QualificationException or other error), and also a CodeException when
     * submitCode gets an unknown code. A PublishSubject replays nothing, so a subscriber must be
     * attached before the start call to see its result.
     */
    val outputPatrol: PublishSubject<Result<Patrol>> = PublishSubject.create()

    /**
     * Fires only after requestPatrolDefinitions has replaced and saved the definition list.
     */
    val patrolDefsUpdated: PublishSubject<Unit> = PublishSubject.create()

    init {
        // instance is assigned before loading, so code reached from loadAll can already use
        // PatrolManager.getInstance().
        instance = this
        loadAll()

        debugSubscribe()
    }

    // Persistence

    private fun loadAll() {
        // Each loader returns early and keeps its field's default when nothing is stored under its
        // key.
        loadActivePatrol()
        loadPatrols()
        loadPatrolDefinitions()
    }

    private fun saveActivePatrol() {
        // Writes the current value of activePatrol even when it has just been set to null, so the
        // stored copy follows every setActivePatrol call.
        val adapter = persistenceServices.moshi.adapter(Patrol::class.java)
        val jsonPatrol = adapter.toJson(activePatrol)
        persistenceServices.putString(keyActivePatrol, jsonPatrol)
    }

    private fun loadActivePatrol() {
        val jsonCurrentPatrol = persistenceServices.getString(keyActivePatrol) ?: return
        val adapter = persistenceServices.moshi.adapter(Patrol::class.java)
        activePatrol = adapter.fromJson(jsonCurrentPatrol)
    }

    internal fun savePatrolDefinitions() {
        // The raw List type gives no element type here. loadPatrolDefinitions reads the data back
        // with the parameterized type, so the elements come back as PatrolDefinition objects.
        val adapter = persistenceServices.moshi.adapter(List::class.java)
        val json = adapter.toJson(patrolDefList)
        persistenceServices.putString(keyPatrolDefinitions, json)
    }

    private fun loadPatrolDefinitions() {
        val json = persistenceServices.getString(keyPatrolDefinitions)
        // Builds the List<PatrolDefinition> type so the adapter produces typed elements.
        val type = Types.newParameterizedType(
                List::class.java,
                PatrolDefinition::class.java
        )
        val adapter = persistenceServices.moshi.adapter<List<PatrolDefinition>>(type)
        // A missing key returns before patrolDefList is touched, while a stored JSON null produces
        // an empty list.
        patrolDefList = adapter.fromJson(json ?: return) ?: listOf()
    }

    private fun savePatrols() {
        val adapter = persistenceServices.moshi.adapter(List::class.java)
        val json = adapter.toJson(completedPatrolsList)
        persistenceServices.putString(keyCompletedPatrols, json)
    }

    private fun loadPatrols() {
        val json = persistenceServices.getString(keyCompletedPatrols)
        val type = Types.newParameterizedType(
                List::class.java,
                Patrol::class.java
        )
        val adapter = persistenceServices.moshi.adapter<List<Patrol>>(type)
        // Unlike the definitions, a stored JSON null leaves the queue as it was. toMutableList
        // gives a list that addCompletedPatrol can append to.
        completedPatrolsList = (adapter.fromJson(json ?: return) ?: return).toMutableList()
    }

    // Private list-access methods

    @Synchronized
    private fun addCompletedPatrol(patrolInst: Patrol) {
        // Appending, saving and triggering an upload all run under the object's lock, which
        // removeCompletedPatrol shares. If an upload loop is already running, sendAllAsync returns
        // at once and the new entry waits at the end of the queue for that loop.
        completedPatrolsList.add(patrolInst)
        savePatrols()
        sendAllAsync()
    }

    @Synchronized
    private fun removeCompletedPatrol(patrolInst: Patrol) {
        // Removes by equality, so the patrol passed in must match the stored entry; the upload
        // path passes the item it took from the head of the list.
        completedPatrolsList.remove(patrolInst)
        savePatrols()
    }

    /**
     * Changes to the active patrol in this class go through here, so the stored copy matches the
     * one in memory.
     */
    internal fun setActivePatrol(patrolInst: Patrol?) {
        activePatrol = patrolInst
        saveActivePatrol()
    }

    fun getActivePatrol(): Patrol? = activePatrol

    /**
     * Gets a copy of the current patrol with the given status added.
     */
    private fun getActivePatrolWithAddedStatus(status: Patrol.Status): Patrol? {
        val activePatrol = getActivePatrol() ?: return null
        val userId = persistenceServices.userId
        return activePatrol.copyWithStatus(status, userId)
    }

    /**
     * Aborts current patrol and clears it from storage
     */
    fun abortActivePatrol() {
        // The resolved copy is queued, which also starts an upload, before the active slot is
        // cleared. If no patrol is active, nothing happens.
        val newActivePatrol = getActivePatrolWithAddedStatus(Patrol.Status.RESOLVED_ABORTED) ?: return
        addCompletedPatrol(newActivePatrol)
        setActivePatrol(null)
    }
    fun resolvePatrol(status: Patrol.Status) {
        // Same sequence as abortActivePatrol, but with the status the caller chooses.
        val newActivePatrol = getActivePatrolWithAddedStatus(status) ?: return
        addCompletedPatrol(newActivePatrol)
        setActivePatrol(null)
    }

    fun clearActivePatrol()=setActivePatrol(null)

    /**
     * Property of all patrol definitions that are not archived.
     */
    fun getPatrolDefinitions(): List<PatrolDefinition> {
        // An archived value of null counts as not archived, because only an exact true is filtered
        // out.
        return patrolDefList.filter { it.archived != true }
    }

    fun getAllPatrolDefinitions(): List<PatrolDefinition> = patrolDefList

    fun setSite(patrolDef: PatrolDefinition, site: Site?): PatrolDefinition {
        // Keeps only id, siteId, name and inductionRequired on the site and moves the site's
        // businessClient onto the definition. With a null site, the definition still gets a Site
        // whose four fields are null rather than no Site. The returned value is a copy, and
        // patrolDef is left untouched.
        val minimalSite = Site(
                id = site?.id,
                siteId = site?.siteId,
                name = site?.name,
                inductionRequired = site?.inductionRequired)
        return patrolDef.copy(businessClient = site?.businessClient, site = minimalSite)
    }

    /**
     * Property of recently updated patrols from the server.
     */
    var patrols: List<Patrol> = listOf()
        /**
         * Replaced only when refreshPatrols succeeds; patrolsUpdated fires after each replacement.
         */
        private set
    val patrolsUpdated: PublishSubject<Unit> = PublishSubject.create()

    /**
     * Updates the patrols field and updates the patrolsUpdated PublishSubject.
     */
    fun refreshPatrols() {
        // Two hours ago.
        val retrieveDate = Date(Date().time - 7200000L)
        // Sent as-is (no day added) and formatted in UTC by formattedDateOrNull.
        val dateString = formattedDateOrNull(retrieveDate, false)

        val patrolsObservable = patrolAPI.getPatrols(since=dateString)
        // On error nothing changes and no event is emitted, so listeners keep the previous list.
        patrolsObservable.subscribeOnce {
            it.onSuccess {
                patrols = it
                patrolsUpdated.onNext(Unit)
            }
        }
    }

    // Patrol sending

    private val notificationId = 99930
    /**
     * With 10 attempts and a 1000 ms sleep after each, a single queued patrol is tried for at
     * least about ten seconds before sendAllSynchronous stops for the whole queue.
     */
    private val retryAttempts = 10
    private val delayBetweenAttempts = 1000L

    /**
     * Called before every attempt with the current queue size, so the shown count falls as patrols
     * are removed. It posts under the same notificationId as notifyUploadingSucceeded.
     */
    private fun notifyUploading(queued: Int) {
        val title = baseApplication.getString(R.string.notification_label_sending_completed_patrols)
        val content = baseApplication.getString(R.string.uploading_one_of_x_label, queued)
        val icon = android.R.drawable.stat_sys_upload

        notificationManager.passiveNotificationToTray(
                notificationId,
                title,
                content,
                icon,
                true
        )
    }

    /**
     * allSent is whether the queue was empty when the loop ended; false means at least one patrol
     * is still queued.
     */
    private fun notifyUploadingSucceeded(allSent: Boolean) {
        val title = baseApplication.getString(R.string.notification_label_sending_completed_patrols)

        if (allSent) {
            val content = baseApplication.getString(R.string.notification_text_patrols_send_success)
            notificationManager.passiveNotificationToTray(
                    notificationId,
                    title,
                    content,
                    R.drawable.ic_notification_done
            )
        } else {
            val content = baseApplication.getString(R.string.notification_label_patrols_send_failure)
            notificationManager.passiveNotificationToTray(
                    notificationId,
                    title,
                    content,
                    android.R.drawable.stat_notify_error
            )
        }
    }

    /**
     * True only when no finished patrol is waiting for upload; the active patrol is not counted.
     */
    fun isSynced() = completedPatrolsList.isEmpty()

    private val oneDayMillis = 1000L * 60 * 60 * 24
    /**
     * Set by startPatrolFromCode and reused by patrolInstanceFromPatrolDefinition as the first
     * checkpoint's time. A patrol built from the cache therefore carries the time the code was
     * scanned, not the time the server call failed.
     */
    private var startTimestamp = Date()

    /**
     * Formats a date, optionally moved one day later, as a UTC date string for the server.
     * Returns null if the date is null.
     */
    private fun formattedDateOrNull(date: Date?, addDay: Boolean): String? {
        date ?: return null
        val newDate = if (addDay) Date(date.time + oneDayMillis) else date
        // Sets the shared serverDateFormat to UTC before each use, so the output does not depend
        // on the device zone. Example: with addDay true, 86,400,000 ms are added, so 10:00 on one
        // day formats as 10:00 on the next day, UTC.
        serverDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return serverDateFormat.format(newDate)
    }

    // Shared API access

    fun assignPatrol(patrolDef: PatrolDefinition, user: User): Observable<Result<ResponseBody>> {
        // Returns the API observable without subscribing; the caller must subscribe for the
        // request to take effect. abortPatrol and fetchPatrolById below work the same way.
        val request = AssignPatrolRequest(patrolDef, user)
        return patrolAPI.assignPatrol(request)
    }

    fun abortPatrol(patrolId: String) = patrolAPI.abortPatrol(patrolId)

    fun fetchPatrolById(id: String) = patrolAPI.getPatrolById(id)

    /**
     * Worked out once, at construction: the region's zone if RegionManager returns one, otherwise
     * the device zone id. emptyPatrolDef gives it to new definitions.
     */
    private val defaultTimeZone: String =
            RegionManager.getInstance().defaultTimeZone() ?: java.util.TimeZone.getDefault().id

    fun requestPatrolDefinitionsAsyncForApp(app: App) {
        // Only SENTRY, RESPONDER and OPERATOR fetch definitions; the other apps keep whatever is
        // cached.
        if (app == App.SENTRY || app == App.RESPONDER || app == App.OPERATOR) {
            requestPatrolDefinitionsAsync()
        }
    }

    private fun requestPatrolDefinitionsAsync() {
        // The scope is not kept anywhere, so the launched job cannot be cancelled from this class.
        CoroutineScope(Dispatchers.IO).launch { requestPatrolDefinitions() }
    }

    fun requestPatrolDefinitions() {
        // Without a login it returns without making a request. On success the list is replaced as
        // a whole, saved and then announced; on failure the cached list stays, which is what
        // startPatrolFromLocalCache then uses.
        if (!persistenceServices.isLoggedIn) return
        val patrolsObservable = patrolAPI.getPatrolDefinitions()
        patrolsObservable.subscribeOnce {
            it.onSuccess {
                patrolDefList = it
                savePatrolDefinitions()
                patrolDefsUpdated.onNext(Unit)
            }
        }
    }

    // Patrol instance creation

    // Throws error if active patrol is already set.
    fun startPatrolFromCode(code: String) {
        if (activePatrol != null) throw Exception("Trying to start patrol when one in progress.")

        // A snapshot of the user, with current location and available status, is sent with the
        // request.
        val user = locationManager.myUserWithCurrentLocation().withStatusAvailable()
        val currentPoint = locationManager.myPoint
        // The timestamp is set before the request, so a later fallback to the cache reuses it.
        startTimestamp = Date()
        val startLocation = StartPatrolLocation(code, startTimestamp, currentPoint)
        val request = StartPatrolRequest(startLocation, user)

        val patrolObservable = patrolAPI.startPatrol(request)
        patrolObservable.subscribeOnce {

            it.onSuccess {
                // The server's patrol is stored as active before it is announced, so subscribers
                // already see it through getActivePatrol.
                setActivePatrol(it)
                outputPatrol.onNext(asResult(it))
            }

            it.onError {

                // Only a 422 APIError produces a code. Any other status, an error that is not an
                // APIError, or an unlisted code falls through to the local cache.
                val errorObj = it as? APIError
                val errorCode = errorObj?.let {
                    if (it.status == 422) it.code else null
                }

                errorCode?.let {
                    // The four known codes become user-facing errors, and both the induction code
                    // and the service code become QualificationException. Example: a 422 with
                    // QR_CODE_INVALID emits CodeException and does not try the cache, while a 500
                    // or a network failure does.
                    when (it) {
                        "PATROLLER_INCORRECT_SITE" -> {
                            outputPatrol.onNext(asErrorResult(SiteException()))
                            return@onError
                        }
                        "QR_CODE_INVALID" -> {
                            outputPatrol.onNext(asErrorResult(CodeException()))
                            return@onError
                        }
                        "PATROLLER_NO_INDUCTION" -> {
                            outputPatrol.onNext(asErrorResult(QualificationException()))
                            return@onError
                        }
                        "PATROLLER_MISSING_SERVICE" -> {
                            outputPatrol.onNext(asErrorResult(QualificationException()))
                            return@onError
                        }
                        else -> {}
                    }
                }

                startPatrolFromLocalCache(code)
            }
        }
    }

    /**
     * Local patrol creation method...
     */
    internal fun startPatrolFromLocalCache(qrCode: String) {
        // Report code error
        val patrolDef = definitionFromFirstCode(qrCode) ?: run {
            outputPatrol.onNext(asErrorResult(CodeException()))
            return
        }
        // Runs its checks in order: first the definition's site mode against the user's services,
        // then a guard's assigned site, and only then builds a local patrol. Any exception thrown
        // inside, such as a missing user or a definition without locations, is emitted as an error
        // result instead of being thrown to the caller.
        try {
            // A null isMultiSite counts as single-site.
            val isMulti = patrolDef.isMultiSite == true

            val user = persistenceServices.user ?: throw Exception("No user trying to start patrol.")

            // A multi-site definition needs PATROL_MULTISITE and a single-site one needs
            // PATROL_SINGLE_SITE; only the matching service is checked.
            val userMultiSiteRight = user.hasService(User.Details.Service.PATROL_MULTISITE)
            val userSingleSiteRisk = user.hasService(User.Details.Service.PATROL_SINGLE_SITE)

            // Report qualification error
            if (isMulti && !userMultiSiteRight || !isMulti && !userSingleSiteRisk) {
                outputPatrol.onNext(asErrorResult(QualificationException()))
                return
            }

            // Definitions without a site, and users who are not guards, skip the site check.
            val site = patrolDef.site?.id
            val guardSite = user.details?.assignedSite?.id
            // A guard may only start a definition tied to their assigned site.
            if (user.isGuard && site != null && guardSite != site) {
                outputPatrol.onNext(asErrorResult(SiteException()))
                return
            }

            // A patrol built here has no id. It gets one from updateActivePatrolIdFromPatrol once
            // a progress upload from submitCode succeeds.
            val patrol = patrolInstanceFromPatrolDefinition(patrolDef)
            setActivePatrol(patrol)
            outputPatrol.onNext(asResult(patrol))

        } catch (exception: Exception) {
            outputPatrol.onNext(asErrorResult(exception))
        }
    }

    /**
     * These marker types carry no message; subscribers to outputPatrol tell them apart by type.
     */
    class CodeException: Exception()
    class SiteException: Exception()
    class QualificationException: Exception()

    fun setTaskAtFirstLocation(task: TaskItem) {
        /**
         * Sets the task on the first checkpoint and resets its success to false. Throws when no
         * patrol is active; if the patrol has no first location, the copy still has a null
         * firstLocation.
         */
        val activePatrol = getActivePatrol() ?: throw Exception("Active patrol null.")
        val definedLocationWithTaskId = activePatrol.firstLocation?.copy(
                taskId = task.id,
                taskSuccessful = false)
        val newPatrol = activePatrol.copy(firstLocation = definedLocationWithTaskId)
        setActivePatrol(newPatrol)
    }
    fun setTaskSuccessAtFirstLocation(wasSuccessful: Boolean) {
        // Changes only the success flag and keeps any task id set by setTaskAtFirstLocation.
        val activePatrol = getActivePatrol() ?: throw Exception("Active patrol null.")
        val definedLocationWithTaskId = activePatrol.firstLocation?.copy(
                taskSuccessful = wasSuccessful)
        val newPatrolInst = activePatrol.copy(firstLocation = definedLocationWithTaskId)
        setActivePatrol(newPatrolInst)
    }
    fun setTaskAtLocation(location: Patrol.PatrolScanLocation, task: TaskItem) {
        val activePatrol = getActivePatrol() ?: throw Exception("Active patrol null.")
        // location is matched by equality against the active patrol's locations. If it matches no
        // element, the list is saved unchanged and no error is raised.
        val modifiedInstLocation = location.copy(taskId = task.id)
        val nextLocations = activePatrol.locations ?: throw Exception("Null next locations.")
        val modifiedNextLocations = nextLocations.replace(location,modifiedInstLocation)
        val newPatrolInst = activePatrol.copy(locations = modifiedNextLocations)
        setActivePatrol(newPatrolInst)
    }
    fun setTaskSuccessAtLocation(location: Patrol.PatrolScanLocation, wasSuccessful: Boolean) {
        val activePatrol = getActivePatrol() ?: throw Exception("Active patrol null.")
        // location must be the current element, including any taskId already set by
        // setTaskAtLocation; a copy taken before that call matches no element.
        val modifiedLocation = location.copy(taskSuccessful = wasSuccessful)
        val nextLocations = activePatrol.locations ?: throw Exception("Null next locations.")
        val modifiedNextLocations = nextLocations.replace(location,modifiedLocation)
        val newPatrolInst = activePatrol.copy(locations = modifiedNextLocations)
        setActivePatrol(newPatrolInst)
    }

    /**
     * Replaces every element equal to from, not just the first one, and keeps the order and size.
     */
    private fun <T> List<T>.replace(from: T, to: T): List<T> =
            map { if(it == from) to else it }

    fun submitCode(code: String): Patrol {

        // Throws when no patrol is active. Only the checkpoints in locations are searched, not
        // firstLocation; an unknown code emits CodeException and returns the patrol unchanged.
        val activePatrol = getActivePatrol() ?: throw Exception("Submitted code when active patrol null.")
        log("Trying to mark code $code as scanned.")


        // find stops at the first match, so when two checkpoints share a code only the earlier one
        // is marked.
        val instLocation = (activePatrol.locations ?: listOf())
                .find { location -> location.definedLocation?.qrCode == code }

        instLocation ?: run {
            outputPatrol.onNext(asErrorResult(CodeException()))
            return activePatrol
        }
        log("Found matching location $instLocation.")

        val currentPoint = locationManager.myPoint
        val timestamp = Date()

        // Scanning a checkpoint that is already marked overwrites its timestamp and point.
        val markedInstLocation = instLocation.copy(timestamp=timestamp, userPoint=currentPoint)

        val locations = activePatrol.locations
        var updatedActivePatrol = activePatrol.copy(locations=locations?.replace(instLocation, markedInstLocation))

        // When the scanned code equals activePatrol.lastCode(), the patrol ends here whether or
        // not other checkpoints were scanned. hasSkippedCheckpoints on the updated copy then
        // chooses between incomplete and successful.
        if (code == activePatrol.lastCode()) {
            // Patrol completed.

            val status = if (updatedActivePatrol.hasSkippedCheckpoints()) {
                Patrol.Status.RESOLVED_INCOMPLETE
            } else {
                Patrol.Status.RESOLVED_SUCCESSFUL
            }

            val userId = persistenceServices.userId
            updatedActivePatrol = updatedActivePatrol.copyWithStatus(status, userId)

            // Patrol sending.
            addCompletedPatrol(updatedActivePatrol)
            // The patrol is queued before the slot is cleared, and the resolved copy is what gets
            // returned.
            clearActivePatrol()

        } else {
            // Patrol still in progress (aka active).
            sendOneUpdatedPatrolAsynchronous(updatedActivePatrol)
            // The update is sent without waiting, and the local copy is stored whatever the
            // upload's result.
            setActivePatrol(updatedActivePatrol)
        }

        return updatedActivePatrol
    }

    // Patrol instance creation

    private fun patrolInstanceLocationFromPatrolLocation(
            patrolLocation: PatrolDefinition.PatrolLocation,
            timestamp: Date? = null): Patrol.PatrolScanLocation {
        // Only locations given a timestamp also record the device point; future checkpoints get a
        // null time and point.
        val currentPoint = if (timestamp != null) locationManager.myPoint else null
        return Patrol.PatrolScanLocation(patrolLocation, timestamp=timestamp, userPoint=currentPoint)
    }

    private fun patrolInstanceFromPatrolDefinition(
            patrolDef: PatrolDefinition): Patrol {

        // Exceptions thrown here reach the catch in startPatrolFromLocalCache.
        val firstLocation = patrolDef.firstLocation ?: throw Exception("First location null.")
        val nextLocations = patrolDef.locations ?: throw Exception("Next locations null.")
        val instFirstLocation = patrolInstanceLocationFromPatrolLocation(
                firstLocation, startTimestamp)
        val instNextLocations = nextLocations.map { patrolInstanceLocationFromPatrolLocation(it) }

        val user = locationManager.myUserWithCurrentLocation().withStatusAvailable()
        // The id comes from the user snapshot, not from persistenceServices.userId as in the other
        // status changes.
        val userId = user.general?.id

        val newPatrol = Patrol(instFirstLocation, instNextLocations, patrolDef, user, id = null)

        // Two statuses are added in order, NEW and then IN_PROGRESS, with the same user id.
        return newPatrol
                .copyWithStatus(Patrol.Status.NEW, userId)
                .copyWithStatus(Patrol.Status.IN_PROGRESS, userId)
    }

    // Def querying

    fun definitionFromId(id: String): PatrolDefinition? {
        // Returns the first definition with this id; archived definitions are included.
        return patrolDefList.find { it.id == id }
    }

    private fun definitionFromFirstCode(qrCode: String): PatrolDefinition? {
        // The first definition whose entry code matches wins, and archived definitions are
        // included.
        return patrolDefList.find { it.firstLocation?.qrCode == qrCode }
    }

    // Patrol sending

    @Volatile
    private var isTryingToSend = false

    /**
     * Blocks the calling thread until updatePatrol emits. Success removes the patrol, and a 4xx
     * APIError removes it too so it is not retried. A 5xx status, a null status or an error that
     * is not an APIError leaves it queued for the next attempt.
     */
    private fun sendOneCompletedPatrolSynchronous(patrol: Patrol) {
        val updatedPatrolSubject = patrolAPI.updatePatrol(patrol)
        val updatedPatrol = updatedPatrolSubject.blockingFirst()

        updatedPatrol.onSuccess {
            log("Patrol send to server succeeded.")
            removeCompletedPatrol(patrol)
        }

        updatedPatrol.onError {
            val error = it as? APIError
            error?.let {
                val status = it.status
                if (status != null && status >= 400 && status < 500) {
                    log("Got 400 series error. Removing patrol from list.")
                    removeCompletedPatrol(patrol)
                }
            }
        }

    }

    fun sendAllSynchronous() {
        // The check and the set happen under the lock, so only one caller runs the loop and any
        // other returns at once.
        synchronized(this) {
            if (isTryingToSend) return
            isTryingToSend = true
        }

        var attempts = retryAttempts
        var shouldNotify = false

        var nextItem = completedPatrolsList.firstOrNull()

        while (nextItem != null) {
            shouldNotify = true

            while (attempts > 0) {

                // Success is detected by the queue shrinking, not by a returned value. Example:
                // with 3 queued, a success leaves 2 and breaks out to take the new head; if 10
                // attempts fail, the outer loop stops with all 3 still queued.
                val previousListSize = completedPatrolsList.count()
                notifyUploading(previousListSize)
                log("Got $attempts attempts to send first of $previousListSize queued patrols to server.")

                sendOneCompletedPatrolSynchronous(nextItem)

                log("Sleeping for $delayBetweenAttempts milliseconds.")
                // The sleep also follows a successful send, so each upload takes at least one
                // second.
                Thread.sleep(delayBetweenAttempts)
                log("Woke.")

                if (completedPatrolsList.count() < previousListSize) {
                    log("Item gone from list. Will get new one...")
                    break
                }

                attempts -= 1
            }

            // attempts drops below 1 only when the inner loop ran out of tries on the current
            // head.
            if (attempts < 1) {
                log("All tries used up. Giving up on all, for this attempt.")
                break
            }

            log("Resetting tries, and picking first again...")
            // Each new head item gets the full number of tries again.
            attempts = retryAttempts
            nextItem = completedPatrolsList.firstOrNull()
        }

        log("Done with this attempt to send all. All sent, or failed too often.")

        // Nothing is posted when the queue was already empty at the start.
        if (shouldNotify) {
            notifyUploadingSucceeded(completedPatrolsList.isEmpty())
        }

        isTryingToSend = false
    }

    /**
     * Returns early without the lock; sendAllSynchronous repeats the check under the lock.
     */
    fun sendAllAsync() {
        if (isTryingToSend) return
        CoroutineScope(Dispatchers.IO).launch { sendAllSynchronous() }
    }

    private fun sendOneUpdatedPatrolAsynchronous(patrol: Patrol) {
        val patrolObservable = patrolAPI.updatePatrol(patrol)

        patrolObservable.subscribeOnce {

            it.onSuccess {
                // Only when the sent copy had no id, as a patrol started from the cache does, is
                // the server's id adopted.
                if (patrol.id == null) updateActivePatrolIdFromPatrol(it)
            }

            // On failure, do nothing. Patrol will be synced when complete.
        }
    }

    internal fun updateActivePatrolIdFromPatrol(patrolReceivedFromServer: Patrol) {
        val activePatrol = getActivePatrol() ?: return
        // Matched by definition id, because the active patrol may still have no id of its own. If
        // the active patrol is now for another definition, nothing changes; two null definition
        // ids also count as equal.
        if (activePatrol.patrolDefinition?.id == patrolReceivedFromServer.patrolDefinition?.id) {
            val newID = patrolReceivedFromServer.id
            val updatedActivePatrol = activePatrol.copy(id=newID)
            setActivePatrol(updatedActivePatrol)
        }
    }

    // Patrol definition creation

    fun sendPatrolDefinition(patrolDef: PatrolDefinition): Observable<Result<PatrolDefinition>> {
        val id = patrolDef.id
        // No id means a new definition, so it is created; otherwise it is updated by id.
        // patrolDefList is not changed here.
        return if (id == null) patrolAPI.createPatrolDefinition(patrolDef)
        else patrolAPI.updatePatrolDefinition(id, patrolDef)
    }

    /**
     * A blank definition that is not archived, is single-site and uses defaultTimeZone.
     */
    fun emptyPatrolDef() = PatrolDefinition(archived = false,
            isMultiSite = false,
            timezone = defaultTimeZone)

    override fun debugProcess(processedMessage: List<String>, lengthAfterStartOfString: Int): String? {
        // processedMessage[1] is the subcommand and later indices are its arguments, read by
        // position. With no subcommand it lists the definitions when no patrol is active,
        // otherwise the active patrol's checkpoints.
        if (lengthAfterStartOfString == 0) {

            val patrol = activePatrol

            if (patrol == null) {
                return patrolDefList.map { definition ->
                    val defName = definition.definitionName
                    val isMultiSite = definition.isMultiSite
                    val siteId = definition.site?.id
                    val firstCode = definition.firstLocation?.qrCode
                    "Name: $defName\nSite: $siteId Multi: $isMultiSite\nScan → return $firstCode\n"
                }.join("\n")
            }

            return patrol.allCheckpoints()?.mapIndexed { i, location ->
                "Checkpoint ${i + 1}: ${location.timestamp}\nTask ID: ${location.taskId} ${location.taskSuccessful}\nScan → return ${location.definedLocation?.qrCode}\n"
            }?.join("\n")

        } else if (processedMessage[1] == "proximity") {

            // The target is the first entry of futureLocations() on the active patrol, or else the
            // entry point of the definition whose first code is processedMessage[4].
            val firstLocation = if (activePatrol != null) {
                activePatrol?.futureLocations()?.firstOrNull()?.definedLocation
            } else {
                patrolDefList.find { it.firstLocation?.qrCode == processedMessage[4] }?.firstLocation
            }

            val firstPoint = firstLocation?.point ?: return "No patrol."

            val lat = firstPoint.latitude
            val latOffset = processedMessage.getOrNull(2)?.toDouble() ?: 0.0
            val lon = firstPoint.longitude
            val lonOffset = processedMessage.getOrNull(3)?.toDouble() ?: 0.0

            if (lat == null || lon == null) return "No lat/lon for next checkpoint."

            // Example: a checkpoint at latitude 10.0 with an offset of 0.001 passes 10.001 to
            // setOffset before the distance is measured.
            locationManager.setOffset(lat + latOffset, lon + lonOffset)

            val distTo = firstPoint.distanceToOrNull(locationManager.myPoint)
            return "Now $distTo metres away from next checkpoint."
        } else if (processedMessage[1] == "status") {
            return if (isSynced()) "Synced. Nothing in queue." else "Not synced. Uploads in queue."
        } else if (processedMessage[1] == "active") {
            // "active" with no argument prints the patrol and "clear" clears it; any other
            // argument falls through to the checks below and ends at "-".
            if (lengthAfterStartOfString == 1) {
                return activePatrol.toString()
            } else when (processedMessage[2]) {
                "clear" -> {
                    clearActivePatrol()
                    return "Cleared active patrol."
                }
            }
        }
        // Not followed by a return, so the command answers "-"; the refreshed list arrives later
        // through patrolsUpdated.
        if (processedMessage[1] == "list") refreshPatrols()
        if (processedMessage[1] == "checks") {
            // Any value other than "0" sets the flag to "1".
            val theCheckFlag = if (processedMessage[2] != "0") "1" else "0"
            DebugActivity.poke("patrol.checks", theCheckFlag)
            return "Check flag set."
        }
        if (processedMessage[1] == "queue") {
            when (processedMessage[2]) {
                "send" -> {
                    sendAllAsync()
                    return "Attempting send to server."
                }
                "list" -> {
                    return completedPatrolsList.toString()
                }
                "count" -> {
                    return completedPatrolsList.size.toString()
                }
                "clear" -> {
                    // Replaces the queue and saves it, which discards every patrol not yet
                    // uploaded.
                    completedPatrolsList = mutableListOf()
                    savePatrols()
                    return "Cleared."
                }
                else -> return "-"
            }
        } else if (processedMessage[1] == "def") {
            if (processedMessage[2] == "request") {
                requestPatrolDefinitions()
                return "Requested patrol definitions."
            }

            // Any argument other than the named ones is taken as a definition id.
            when (processedMessage[2]) {
                "list" -> return patrolDefList.toString()
                "ids" -> return patrolDefList
                        .filter { def -> def.id != null }
                        .map { def -> def.id ?: "" }
                        .join("\n")
                "count" -> return patrolDefList.size.toString()
                "clear" -> {
                    // Saving the empty list leaves no cached definitions until the next successful
                    // request.
                    patrolDefList = listOf()
                    savePatrolDefinitions()
                    return "Cleared."
                }
                else -> return patrolDefList.find { it.id == processedMessage[2] }?.toString() ?: "-"
            }

        }
        return "-"
    }

    companion object {
        /**
         * Assigned only in init. Calling getInstance before the first construction throws
         * UninitializedPropertyAccessException, and a second construction replaces the reference.
         */
        private lateinit var instance: PatrolManager
        fun getInstance() = instance
    }
}
