/*
 * Sets up the operator build of the shared application: its App identity, its feature flags, and
 * which activities handle login, launch and incident reports. Task checks run only for
 * MainActivity. When the user is logged in, a check refreshes distresses, trips, patrols and tasks
 * after the base check. Both notification handlers drop EVENTS notifications that have an object
 * id and are neither NEW nor ASSIGNED. With an activity present, asset, transport, distress and
 * patrol updates refresh the matching manager before base handling. The exception is
 * DistressActiveActivity, which goes straight to the base handling.
 */
package com.pelvovik.srm.operator.android

import android.app.Activity
import android.content.Intent

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.activity.DistressActiveActivity
import com.pelvovik.core.android.activity.IncidentReportActivity
import com.pelvovik.core.android.activity.LoginActivity
import com.pelvovik.core.android.activity.SRBaseActivity
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.entity.ExternalAppConfiguration
import com.pelvovik.core.android.model.entity.UserMessage
import com.pelvovik.core.android.notifications.NotificationParams
import com.pelvovik.core.android.service.AssetManager
import com.pelvovik.core.android.service.DistressManager
import com.pelvovik.core.android.service.PatrolManager
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.service.TripManager
import com.pelvovik.srm.operator.android.activity.MainActivity
import com.pelvovik.srm.operator.android.activity.SplashActivity

class OperatorApplication: BaseApplication() {

    override val app = App.OPERATOR

    /**
     * Flags configuring various buttons and sections in the operator application.
     */
    override val configFlags = ExternalAppConfiguration(
            true,
            true,
            true,
            false,
            true,
            true,
            true,
            true,
            true,
            true,
            false,
            false,
            true,
            true,
            false,
            true,
            true,
            true,
            false,
            false,
            false,
            false,
            false,
            true,
            false,
            true,
            false,
            true,
            true,
            true,
            true,
            false,
            false,
            false)

    /**
     * Callback that directs the user to login
     */
    override val correctLoggedIn: SRBaseActivity.() -> Unit = {
        loginLauncher.launch(Intent(this, LoginActivity::class.java))
    }

    /**
     * Only [MainActivity] performs task checking.
     */
    override fun activityDoesTaskChecking(activity: Activity): Boolean {
        return activity is MainActivity
    }

    override fun taskCheck(activity: Activity) {
        // The base check runs even when the user is logged out. Only the refreshes below depend on
        // login.
        super.taskCheck(activity)

        if (!PersistenceServices.getInstance().isLoggedIn) return

        // Each manager is refreshed in turn, and a logged-out user triggers none of them.
        DistressManager.getInstance().refreshDistresses()
        TripManager.getInstance().refreshTrips()
        PatrolManager.getInstance().refreshPatrols()
        TaskManager.getInstance().refreshTasks()
    }

    /**
     * Intent which launches [app]
     */
    override fun launchIntentForApp(): Intent {
        // The app is launched through SplashActivity rather than straight into MainActivity.
        val dialogIntent = Intent(this, SplashActivity::class.java)
        return dialogIntent
    }

    override fun launchIncidentReportActivity(activity: Activity) {
        // The given activity is both the intent's context and the starter, so the report opens on
        // top of it.
        val incidentIntent = Intent(activity, IncidentReportActivity::class.java)
        activity.startActivity(incidentIntent)
    }

    override fun onNotificationWithActivity(notificationParams: NotificationParams,
                                            activity: Activity) {

        log("Operator application handing $notificationParams with $activity")

        // If already in distress just do super's handling
        if (activity is DistressActiveActivity) {
            // This path skips the EVENTS filter and the refreshes, so even non-new, non-assigned
            // events reach the base handler.
            super.onNotificationWithActivity(notificationParams, activity)
            return
        }

        val svc = notificationParams.svc
        val type = notificationParams.type
        val oid = notificationParams.oid

        // If any event not a new or assigned event just skip all handling
        if (svc == UserMessage.Service.EVENTS &&
                oid != null &&
                type != NotificationParams.Type.ASSIGNED &&
                type != NotificationParams.Type.NEW) return


        // Assets updated - just refresh
        if (svc == UserMessage.Service.ASSETS && oid != null) {
            AssetManager.instance.refreshAllAssets()
        }

        // Transport updated - just refresh
        if (svc == UserMessage.Service.TRANSPORT && oid != null) {
            TripManager.getInstance().refreshTrips()
        }

        // Distress updated - just refresh
        if (svc == UserMessage.Service.DISTRESS && oid != null) {
            DistressManager.getInstance().refreshDistresses()
        }

        // Patrol updated - just refresh
        if (svc == UserMessage.Service.PATROL && oid != null) {
            PatrolManager.getInstance().refreshPatrols()
        }

        // Refreshed notifications still get the base handling afterwards.
        super.onNotificationWithActivity(notificationParams, activity)
    }

    /**
     * Without an activity, only the EVENTS filter applies and no manager is refreshed.
     */
    override fun onNotificationWithoutActivity(notificationParams: NotificationParams) {
        val svc = notificationParams.svc
        val type = notificationParams.type
        val oid = notificationParams.oid

        // If any event not a new or assigned event just skip all handling
        if (svc == UserMessage.Service.EVENTS &&
                oid != null &&
                type != NotificationParams.Type.ASSIGNED &&
                type != NotificationParams.Type.NEW) return

        // Drop through to super
        super.onNotificationWithoutActivity(notificationParams)
    }
}
