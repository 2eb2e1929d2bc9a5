package com.pelvovik.core.android

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.app.job.JobService
import android.content.Intent
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.room.Room
import com.pelvovik.core.android.activity.DialogActivity
import com.pelvovik.core.android.activity.DistressActiveActivity
import com.pelvovik.core.android.activity.DistressRequestActivity
import com.pelvovik.core.android.activity.IncidentReportLiteActivity
import com.pelvovik.core.android.activity.PatrolActiveActivity
import com.pelvovik.core.android.activity.PatrolRequestActivity
import com.pelvovik.core.android.activity.SRBaseActivity
import com.pelvovik.core.android.database.AppDatabase
import com.pelvovik.core.android.dialogs.DialogGeneric
import com.pelvovik.core.android.dialogs.DialogMessage
import com.pelvovik.core.android.helper.StaticData
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.entity.AppConfigurationFlags
import com.pelvovik.core.android.model.entity.Distress
import com.pelvovik.core.android.model.entity.ExternalAppConfiguration
import com.pelvovik.core.android.model.entity.Role
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.entity.UserMessage
import com.pelvovik.core.android.model.extensions.toInternalType
import com.pelvovik.core.android.notifications.NotificationManager
import com.pelvovik.core.android.notifications.NotificationParams
import com.pelvovik.core.android.service.ActivityManager
import com.pelvovik.core.android.service.AssetManager
import com.pelvovik.core.android.service.AttendanceManager
import com.pelvovik.core.android.service.BackgroundManager
import com.pelvovik.core.android.service.DistressManager
import com.pelvovik.core.android.service.EventManager
import com.pelvovik.core.android.service.LocationManager
import com.pelvovik.core.android.service.MediaManager
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.NewsManager
import com.pelvovik.core.android.service.PatrolManager
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.ReachabilityManager
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.service.TripManager
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.core.android.service.VisitorManager
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.vladan.networkchecker.InternetManager
import com.vladan.networkchecker.NetworkLiveData
import io.reactivex.subjects.PublishSubject
import java.util.Date

@SuppressLint("StaticFieldLeak")
open class BaseApplication : Application() {
    /**
     * Information regarding the overall application.
     *
     * App flags MUST be initialized in onCreate()
     */
    protected open val configFlags: ExternalAppConfiguration? = null

    /**
     * The internal representation of each app flag.
     */
    lateinit var appFlags: AppConfigurationFlags

    /**
     * To genericize the application code we will have an enum which represents all the applications.
     *
     * The base application functions for Responder, so it assumes Responder base logic.
     */
    open val app: App = App.RESPONDER

    /**
     * Debugging
     */
    protected val tag = this::class.simpleName


    /**
     * Correct logged in state.
     *
     * Open logged in ONLY if it is logged in.
     *
     * If it was opened by deep link AND the user is logged in, close activity.
     */
    open val correctLoggedIn: (SRBaseActivity) -> Unit = {
        throw Exception("Activity cannot correct logged out state.")
    }

    /**
     * Open Personnel Fragment
     */
    open val openPersonnelFragment: (SRBaseActivity, Role) -> Unit = { activity, role ->
        throw Exception("Activity cannot open personnel fragment.")
    }

    /**
     * Whenever we get an item to be highlighted on the map we will push it into this.
     */
    var itemsToShowOnMap: PublishSubject<Any> = PublishSubject.create()

    /**
     * There can only be one of these...
     */
    init {
        // The instance is set during construction, before onCreate(). Reading instance before
        // the Application object exists throws, because the lateinit field is still unset.
        instance = this
    }

    companion object {
        // This holds whichever subclass the platform built, so overridden members such as
        // app and configFlags resolve to the concrete app's values.
        /**
         * Get and instance of the base application we made above.
         */
        lateinit var instance: BaseApplication
            private set
    }

    /**
     * Output the application version to the occasional screen
     */
    fun getVersion(): String {
        return this.getString(R.string.app_version)
    }

    override fun onCreate() {
        super.onCreate()

        // Init flags
        appFlags = if (configFlags != null) {
            // A subclass must override configFlags with a non-null value, or onCreate() throws
            // below and the process fails at startup.
            configFlags!!.toInternalType()
        } else {
            // Failing here keeps appFlags from being read while uninitialized, since the lateinit
            // field is only assigned on the branch above.
            throw Throwable("App must initialize configFlags")
        }

        // Pretty lines...
        log("=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=")

        // Debug first log
        log("App created on ${Date()}")
        log("Version: ${getVersion()}")
        log("Git Hash: 14e5a88de948ab8e3838a1cce44a25f58b77db77-dirty")
        log("Git Core: f70d702b1aaaa4ad8c9ad17c719868946759c0a3")

        // Setup persistence.
        PersistenceServices(this)

        // Setup network services.
        NetworkServices(System.getProperty("pelvovik.api.baseUrl") ?: "https://app.example/api/v1/gateway")

        // Service initialization
        ActivityManager()
        // The constructors below run before any getInstance() call later in this method and
        // elsewhere, so the lines after this block depend on this block having run first.
        MediaManager()
        RegionManager()
        StaticData()
        ReachabilityManager()
        NewsManager()
        EventManager()
        NotificationManager()
        PatrolManager()
        DistressManager()
        TripManager()
        LocationManager()
        AssetManager()
        UserManager()
        VisitorManager()
        TaskManager()
        AttendanceManager()

        // Sync job
        BackgroundManager.scheduleSyncJob(this)

        // Refresh the access token
        PersistenceServices.getInstance().renewAccessToken()

        // Refresh regional information
        RegionManager.getInstance().refreshSitesAndBusinessClients()

        // If we start the app while logged in make sure we update the patrol definitions for the app.
        PatrolManager.getInstance().requestPatrolDefinitionsAsyncForApp(app)

        // Start network monitoring with both
        InternetManager.getInternetManager(this).registerInternetMonitor()
        val activeNetLiveData = NetworkLiveData.get()
        // The observer is tied to the process lifecycle, so it stays registered for the life of
        // the app. It runs on every connectivity change, and the background tasks run only when
        // the new state is connected.
        activeNetLiveData.observe(ProcessLifecycleOwner.get(), { networkState ->
            if (networkState.isConnected()) {
                Thread { doBackgroundTasks() }.start()
            }
        })
    }

    /**
     * Some apps require more onLogin steps. So we allow an above
     */
    open fun onLogin() {
        // Get the user.
        val user = PersistenceServices.getInstance().user ?: return

        // Basic onLogin
        // Clear Tasks and Events on login so that no previous users data is around
        TaskManager.getInstance().clearLocalTask()
        EventManager.getInstance().clearLocalEvent()

        // Update patrol definitions
        PatrolManager.getInstance().requestPatrolDefinitionsAsyncForApp(app)

        // Send notification token if user is attending a Site
        if (user.general?.regionId != null) {
            PersistenceServices.getInstance().sendToken()
        }
    }


    /**
     * Database
     */
    val database: AppDatabase get() {
        // Every read runs a fresh builder. A schema change without a migration wipes the stored
        // data instead of failing, and queries are permitted on the main thread.
        return Room
            .databaseBuilder(this, AppDatabase::class.java, "app-db")
            .fallbackToDestructiveMigration() //otherwise if you change @Entities you must drop the db
            .allowMainThreadQueries()
            .build()
    }

    /**
     * Activity resume actions
     */
    fun onActivityResume(activity: Activity) {
        // If a notification was clicked handle that with high priority.
        if (NotificationManager.getInstance().hasClickedNotification()) {
            // A clicked notification takes priority, and returning skips the task check for this
            // resume.
            NotificationManager.getInstance().handleNotificationClicked(activity)
            return
        }

        // Determine whether the app was in the background
        val wasInBackground = ActivityManager.getInstance().appWasInBackground()

        // If it is in the background OR activity wants to do it then do task checking
        if (wasInBackground || activityDoesTaskChecking(activity)) {
            // The task check runs when the app returns from the background, or on every resume if
            // the subclass opts in through activityDoesTaskChecking().
            log("Doing task check. (Was background: $wasInBackground)")
            taskCheck(activity)
        }
    }

    /**
     * If returned true the application does task checking on every open instead of just when it
     * wakes from the background.
     */
    open fun activityDoesTaskChecking(activity: Activity): Boolean {
        // Subclasses must override this, since onActivityResume() calls it whenever the app was
        // not in the background.
        throw Exception("Application does not override base application activityDoesTaskChecking.")
    }

    /**
     * This function gets executed whenever it has determined the state of the application should
     * be checked.
     */
    open fun taskCheck(activity: Activity) {
        // Get some location
        LocationManager.getInstance().getLocationAfterWaiting()

        // Update the task types
        TaskManager.getInstance().refreshTaskTypes()

        // Send any pending patrols or events
        PatrolManager.getInstance().sendAllAsync()
        EventManager.getInstance().sendAllAsync()

        // If there is an active distress bring up activity.
        val activeDistress = DistressManager.getInstance().activeDistress
        // A locally stored, unresolved distress wins. Returning skips the server distress fetch,
        // the patrol check and the unresolved-distress lookup.
        if (activeDistress != null && !activeDistress.isResolved && !DistressActiveActivity.isOpen) {
            activity.startActivity(Intent(activity, DistressActiveActivity::class.java))
            return
        }

        // If we get a distress from server we need to open up the window for it.
        val optMyDistress = PersistenceServices.getInstance().user
        // The fetch is asynchronous, so the checks below still run before its result arrives.
        if(optMyDistress != null) {
            DistressManager.getInstance().fetchMyDistresses().subscribeOnceUI { res ->
                res.onSuccess { distresses ->
                    val myUnresolvedDistress = distresses.firstOrNull { distress -> distress.isNotResolved }
                    if (myUnresolvedDistress != null && !DistressActiveActivity.isOpen) {
                        // A new distress whose responder is the current user is not forced open
                        // here.
                        if (!(myUnresolvedDistress.responder?.general?.id == optMyDistress.general?.id && myUnresolvedDistress.isNew)) {
                            // The fetched distress becomes the active one before the activity
                            // starts, so DistressActiveActivity can read it.
                            DistressManager.getInstance().activeDistress = myUnresolvedDistress
                            activity.startActivity(Intent(activity, DistressActiveActivity::class.java))
                        }
                    }
                }
            }
        }

        // If there is an active patrol bring up activity
        val activePatrol = PatrolManager.getInstance().getActivePatrol()
        // Only guards and managers are sent back into an active patrol screen. Other roles
        // continue to the distress lookup.
        if (activePatrol != null && !PatrolActiveActivity.isOpen && (PersistenceServices.getInstance().isUser(Role.GUARD) || PersistenceServices.getInstance().isUser(Role.MANAGER))) {
            activity.startActivity(Intent(activity, PatrolActiveActivity::class.java))
            return
        }

        // Determine if there is an unresolved distress
        val user = PersistenceServices.getInstance().user
        // This lookup runs only for users with emergency response. The fetched list is reordered
        // so that NEW_ASSIGNED entries come first.
        if (user != null && user.hasEmergencyResponse()) {
            DistressManager.getInstance().fetchUnresolvedDistresses().subscribeOnceUI { res ->
                res.onSuccess { distresses ->
                    // Get the distress that the user wants to open
                    val myUnresolvedDistressFetched = distresses.sortedBy { distress ->
                        if(distress.currentStatus == Distress.Status.NEW_ASSIGNED){
                            // The sort is stable, so within each group the server order is kept.
                            // For example, [A: other, B: NEW_ASSIGNED, C: NEW_ASSIGNED] becomes
                            // [B, C, A].
                            0
                        } else {
                            1
                        }
                    }.firstOrNull { distress : Distress ->
                        DistressManager.getInstance().shouldRequestDistress(distress)
                    }

                    // If an unresolved distress exists and it isn't displayed yet -> open it.
                    if (myUnresolvedDistressFetched != null && !DistressActiveActivity.isOpen) {
                        // The first distress that shouldRequestDistress() accepts is offered
                        // through the request screen, not the active screen.
                        val builder = DistressRequestActivity.Builder()
                        builder.distress = myUnresolvedDistressFetched
                        builder.startFrom(activity)
                    }
                }
            }
        }
    }

    /**
     * Providing item to map will open in the map view of the active activity with the item listed.
     */
    fun showItemOnMap(it: Any) {
        // Emissions reach only current subscribers. An item pushed before a map view subscribes is
        // not replayed.
        itemsToShowOnMap.onNext(it)
    }

    /**
     * Opens up the appropriate email verification activity.
     */
    open fun launchVerifyEmailActivity(activity: Activity, email: String) {
        // Subclasses must override this, or the call throws.
        throw Exception("Application does not override base launchVerifyEmailActivity.")
    }

    /**
     * When we open a NEW application (such as when we want another app to MAKE a site request) we
     * need to start it from a launch intent in the pm with the key to launch a new site request.
     */
    open fun launchIntentForApp(): Intent {
        // Subclasses must override this, or the call throws.
        throw Exception("Application does not override base launchIntentForApp.")
    }

    /**
     * Start the incident report activity
     *
     * (This is in base application because different applications use the activity differently.)
     */
    open fun launchIncidentReportActivity(activity: Activity){
        activity.startActivity(Intent(activity, IncidentReportLiteActivity::class.java))
    }

    /**
     * Handles a notification while an activity is available.
     */
    open fun onNotificationWithActivity(notificationParams: NotificationParams, activity: Activity) {
        log("Base application handing $notificationParams with $activity")

        // There are certain times when NO notification should interrupt the user flow.
        if (DistressActiveActivity.isOpen) {
            // While a distress is on screen, every notification takes the no-activity path, so
            // nothing interrupts it.
            onNotificationWithoutActivity(notificationParams)
            return
        }

        // Patrol-started notifications never open UI. Their notifications are cleared on the
        // no-activity path.
        if (notificationParams.type == NotificationParams.Type.PATROL_STARTED) {
            onNotificationWithoutActivity(notificationParams)
            return
        }

        // A completed patrol is cleared on the no-activity path, which also drops the active
        // patrol.
        if (notificationParams.type == NotificationParams.Type.PATROL_COMPLETED) {
            onNotificationWithoutActivity(notificationParams)
            return
        }

        // Convenience
        val notificationService = notificationParams.svc
        val notificationType = notificationParams.type
        val notificationOid = notificationParams.oid

        // Distress gets a special activity
        if (notificationService == UserMessage.Service.DISTRESS && notificationOid != null && notificationType?.newOrAssigned() == true) {
            val builder = DistressRequestActivity.Builder()
            builder.distressId = notificationOid
            builder.startFrom(activity)
            return
        }

        // Notification for running a patrol...
        if (notificationParams.svc == UserMessage.Service.PATROL && notificationParams.type == NotificationParams.Type.PATROL_START && notificationOid != null) {
            // If patrol isn't already running -> let's open and starting patrol window
            if (PatrolManager.getInstance().getActivePatrol() == null) {
                // The request screen is offered only when no patrol is active.
                val builder = PatrolRequestActivity.Builder()
                builder.patrolDefinitionId = notificationOid
                builder.title = notificationParams.title
                builder.message = notificationParams.body
                builder.startFrom(activity)
            }
            // The method returns even when a patrol is already active, so a patrol-start
            // notification never reaches the dialog below.
            return
        }

        // Update sites if that's what is next
        if (notificationParams.svc == UserMessage.Service.REGION && notificationParams.type == NotificationParams.Type.SITE_UPDATED) {
            // Refresh sites NOW
            RegionManager.getInstance().refreshSites()
        }

        // Create a clickable notification activity
        val title = notificationParams.title ?: ""
        // A null title or body counts as empty, so both null together is treated like both blank.
        val body = notificationParams.body ?: ""

        // Don't open an activity with nothing in it
        if (title.isBlank() && body.isBlank()) {
            // When the title and body are both blank, no dialog opens. A site refresh above may
            // still have run.
            return
        }

        // General activity handling.
        val dialogActivityBuilder = DialogActivity.Builder()
        dialogActivityBuilder.onDialogArtistReady = { dialogArtist ->
            if (notificationParams.svc == UserMessage.Service.DISTRESS) {
                // Distress notifications show only the plain title and body. All other services
                // render the full user message.
                val dialogGeneric = DialogGeneric(dialogArtist)
                dialogGeneric.title = title
                dialogGeneric.message = body
                dialogGeneric.show()
            } else {
                val dialogMessage = DialogMessage(dialogArtist)
                dialogMessage.setMessage(notificationParams.toUserMessage())
                dialogMessage.show()
            }
        }
        // The dialog content is built only after the activity supplies its dialog artist, through
        // the callback set above.
        dialogActivityBuilder.startFrom(activity)
    }

    /**
     * Handles a notification when no activity is available.
     */
    open fun onNotificationWithoutActivity(notificationParams: NotificationParams) {
        val notificationOid = notificationParams.oid

        // Notification for running a patrol...
        // When we get an update for our patrol, no reason to get a notification
        if (notificationParams.type == NotificationParams.Type.PATROL_STARTED && notificationOid != null) {
            // A patrol-started notification is cleared and not moved to the tray.
            NotificationManager.getInstance().clearNotifications(
                UserMessage.Service.PATROL,
                notificationOid
            )
            return
        } else if (notificationParams.type == NotificationParams.Type.PATROL_START && notificationOid != null) {
            // PATROL_START falls through after clearing, so it still reaches the tray conversion
            // at the end.
            NotificationManager.getInstance().clearNotifications(
                UserMessage.Service.PATROL,
                notificationOid
            )
        }

        // This should be the end of the patrol, so let's clear it out...
        if (notificationParams.type == NotificationParams.Type.PATROL_COMPLETED) {
            // The oid is not checked here, so a null oid is passed on to clearNotifications().
            NotificationManager.getInstance().clearNotifications(
                UserMessage.Service.PATROL,
                notificationOid
            )
            // The active patrol is cleared along with its notifications, and the notification is
            // not moved to the tray.
            PatrolManager.getInstance().clearActivePatrol()
            return
        }

        // If we are not active, convert to an in tray notification.
        NotificationManager.getInstance().activeNotificationToTray(notificationParams)
    }

    /**
     * Let's do some background syncing
     */
    open fun doBackgroundTasks(jobService: JobService) {
        // This is the entry point used by the job service. It runs the same steps as a
        // connectivity restore.
        doBackgroundTasks()
    }

    /**
     * Synchronous method called to do background tasks
     */
    private fun doBackgroundTasks() {
        // Get a location update
        log("Telling location manager to send an update...")
        // The location step comes first, before the patrol, event and media sends.
        LocationManager.getInstance().getLocationAfterWaiting()

        // Sync the tasks
        log("Telling task manager to send an update...")
        TaskManager.getInstance().syncSoon()

        // If there are patrols, send em.
        log("Telling patrol manager to sync...")
        // Patrols and events are sent before media, so the media step runs after the records it
        // goes with have been sent.
        PatrolManager.getInstance().sendAllSynchronous()

        // If there are events, send em.
        log("Telling event manager to sync...")
        EventManager.getInstance().sendAllSynchronous()

        // If there are attachments for the events, send em.
        log("Telling media manager to sync...")
        MediaManager.getInstance().sendAllSynchronous()
    }



    /**
     * Logged in state
     */
    fun correctLoggedInState(activity: SRBaseActivity) {
        // This delegates to the overridable lambda, which throws unless a subclass replaces it.
        this.correctLoggedIn(activity)
    }

    /**
     * Open Personnel Fragment
     */
    fun openPersonnelFragment(activity: SRBaseActivity, role: Role) {
        // This delegates to the overridable lambda, which throws unless a subclass replaces it.
        this.openPersonnelFragment.invoke(activity, role)
    }

    /**
     * When the user logs out.
     */
    open fun onLogout() {
        // Don't think we should do anything here do we.
    }



    /**
     * Logs out data with the application prepended for clarity and the version
     */
    protected fun log(msg: String): Int {
        // Each line is tagged with the app type and the concrete class name. The return value is
        // the result of Log.v.
        return Log.v("${app} ${tag}", msg)
    }
}
