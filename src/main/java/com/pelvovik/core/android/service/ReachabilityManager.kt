/*
 * Polls the server with a heartbeat on a one-shot Timer and reschedules itself from each outcome.
 * startChecks cancels any pending task and schedules doCheckNow, which sends the request with a 5
 * s timeout and routes success to handleResponse and failure to handleThrowable. Both end in
 * handleServerAvailable: a response or a 4xx status counts as reachable and waits the 300000 ms
 * maximum, while other failures double the delay. Responses also store device info and can clear
 * the session on an archived asset, a site change, an unregister action or a 401. getInstance
 * returns the most recently constructed manager.
 */
package com.pelvovik.core.android.service

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.Debuggable
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.entity.Asset
import com.pelvovik.core.android.model.network.APIError
import com.pelvovik.core.android.model.network.HeartbeatRequest
import com.pelvovik.core.android.model.network.HeartbeatResponse
import com.pelvovik.core.android.notifications.NotificationManager
import com.pelvovik.core.android.util.typeclasses.Result
import com.pelvovik.core.android.util.typeclasses.subscribeOnce
import io.reactivex.subjects.PublishSubject
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class ReachabilityManager : Debuggable {

    companion object {

        /**
         * Set by the init block, so getInstance throws until a manager has been constructed, and a
         * later construction replaces it.
         */
        private lateinit var instance: ReachabilityManager
        fun getInstance() = instance

    }

    /*
       Instance
   */

    init {
        ReachabilityManager.instance = this
    }

    /*
        Fields
    */

    private var timerTask: TimerTask? = null
    /**
     * Captured at construction, so PersistenceServices.getInstance() must already work when this
     * manager is created.
     */
    private val persistenceServices = PersistenceServices.getInstance()

    /**
     * Delay before the next check, set by startChecks and capped there at waitMaximum;
     * handleServerAvailable doubles it after each failure.
     */
    private var waitCurrent: Long = 1000 // in millis
    private val waitMinimum: Long = 100
    private val waitMaximum: Long = 300000

    /**
     * Read from stored device info at every check so handleResponse can compare it with the site
     * in an UPDATE response; null when there is no device info or site.
     */
    private var assignedSiteId: String? = null

    /**
     * Written together with the emission on reachableObservable after every outcome; being a
     * PublishSubject, late subscribers get no earlier value.
     */
    var reachable: Boolean = false
        private set

    val reachableObservable = PublishSubject.create<Boolean>()

    /*
        Private Methods
    */

    private fun doCheckNow() {
        // Not an APIError, so handleThrowable treats it as status 504, which means unreachable; it
        // is used when there is no token and when the request stream fails or times out.
        val error = Result.Error<HeartbeatResponse>(Exception("Timeout."))

        // We cannot check for a heartbeat just yet
        if (persistenceServices.getAccessToken() == null) {
            log("No access token. Locally failing heartbeat check.")
            handleThrowable(error.throwable)
            return
        }

        // Remember the currently assigned site
        val deviceInfo = persistenceServices.getDeviceInfo()

        assignedSiteId = deviceInfo?.assignedSite?.id

        // Request
        HeartbeatRequest(
            BaseApplication.instance.app,
            BaseApplication.instance.getVersion(),
            Date(),
            deviceInfo?.id
        )

            // APIs
            .let { NetworkServices.getInstance().assetsAPI.heartbeat(it) }

            // Timeout
            .timeout(5, TimeUnit.SECONDS)

            // Fallback value
            .onErrorReturn { error }

            // Subscribe
            .subscribeOnce { result ->
                result.onSuccess { handleResponse(it) }
                // Either branch reschedules through handleServerAvailable, which keeps the polling
                // loop alive.
                result.onError { handleThrowable(it) }
            }

    }

    /**
     * Marks the server reachable, which schedules the next check at the maximum delay, before the
     * asset and action are processed.
     */
    internal fun handleResponse(response: HeartbeatResponse) {
        handleServerAvailable(true)
        handleAsset(response.asset)

        // Actions are handled only by the Sentry app
        if (BaseApplication.instance.app != App.SENTRY) {
            return
        }

        // Actions
        val action: HeartbeatResponse.Action? = response.action

        // Example: stored site "A" at request time and response site "B" clears the session and
        // notifies; if either id is null, only device info is written.
        if (action == HeartbeatResponse.Action.UPDATE) {
            val asset: Asset? = response.asset
            val site = asset?.assignedSite
            val siteId = site?.id

            persistenceServices.setDeviceInfo(asset)

            // A first assignment, where the earlier id is null, keeps the session.
            if (siteId != null &&
                assignedSiteId != null &&
                assignedSiteId != siteId) {
                persistenceServices.clearSession()

                // Display a notification about session termination
                NotificationManager.getInstance().notify(
                    R.string.device_site_changed_label,
                    R.string.heartbeat_check_site_changed_label
                )
            }
        }

        if (action == HeartbeatResponse.Action.UNREGISTER) {
            persistenceServices.setDeviceInfo(null)
            persistenceServices.clearSession()

            // Display a notification about session termination
            NotificationManager.getInstance().notify(
                R.string.device_unregistered_label,
                R.string.heartbeat_check_device_unregistered_label
            )
        }

    }

    /**
     * Errors that are not APIError count as 504. Only 400 to 499 count as reachable, since the
     * server answered: 404 keeps the long interval, while 500 or 504 back off.
     */
    internal fun handleThrowable(throwable: Throwable) {
        val apiError = throwable as? APIError

        // API Error handling
        val status = apiError?.status ?: 504
        handleServerAvailable(status in 400 until 500)

        // Token expired
        if (status == 401) {
            // 401 still counts as reachable, so polling continues at the maximum delay after the
            // session is cleared.
            persistenceServices.clearSession()

            // Display a notification about session termination
            NotificationManager.getInstance().notify(
                R.string.heartbeat_check_logged_out_label,
                R.string.heartbeat_check_logged_out_label
            )
        }

    }

    /**
     * Rescheduling runs before reachable is updated, so the reset below still sees the previous
     * state.
     */
    private fun handleServerAvailable(isAvailable: Boolean) {
        if (isAvailable) {
            startChecks(this.waitMaximum)
        }
        else {
            // Example: reachable, then failure: 500 doubles to 1000 ms; later failures give 2000,
            // 4000 and so on, capped at 300000 by startChecks.
            if (reachable) {
                // If we were reachable before, reset the back-off delay.
                waitCurrent = 500
            }

            // Starting from the default startChecks() at 100 ms with no success yet, failures give
            // 200, 400, 800 ms.
            waitCurrent *= 2

            startChecks(waitCurrent)
        }

        reachable = isAvailable
        reachableObservable.onNext(isAvailable)
    }

    /**
     * Stores the response asset on every response, null included, and ends the session if it is
     * archived.
     */
    private fun handleAsset(asset: Asset?) {
        persistenceServices.setDeviceInfo(asset)

        if (asset?.archived == true) {
            persistenceServices.clearSession()

            // Display a notification about session termination
            NotificationManager.getInstance().notify(
                R.string.heartbeat_check_logged_out_label,
                R.string.heartbeat_check_logged_out_label
            )
        }

    }

    /*
        Public Methods
    */

    fun startChecks(millis: Long = this.waitMinimum) {
        // Defaults to waitMinimum, 100 ms; any value of waitMaximum or more is clamped to 300000.
        this.waitCurrent = millis

        if (this.waitCurrent >= this.waitMaximum) {
            this.waitCurrent = this.waitMaximum
        }

        log("Checking network in $waitCurrent millis.")

        // Cancelling first keeps a single pending check per manager.
        this.timerTask?.cancel()

        // Check now
        Timer().apply {
            // Each call creates a new Timer whose task runs doCheckNow once after waitCurrent ms;
            // the task is kept so stopChecks or the next startChecks can cancel it.
            object : TimerTask() {
                override fun run() {
                    doCheckNow()
                }
            }.also { schedule(it, waitCurrent) }.let { timerTask = it }
        }

    }

    /**
     * Cancels only the pending task; a heartbeat already in flight still reaches
     * handleServerAvailable, which schedules again.
     */
    fun stopChecks() {
        this.timerTask?.cancel()
        this.timerTask = null
    }

}
