/*
 * Runs the logout sequence as soon as this screen opens, passing through a chain of gates before
 * the server is contacted. Logout is refused while event, patrol or task uploads are unsynced.
 * Users outside the access-control roles must first hand over any assigned assets. Workers at
 * companies with attendance tracking must have ended their current shift. Each refused step shows
 * a snackbar and closes the screen after a delay, while success clears the session and restarts
 * the app.
 */
package com.pelvovik.core.android.activity

import android.content.Intent
import android.os.Bundle
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.dialogs.DialogAsset
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.entity.Asset
import com.pelvovik.core.android.model.entity.ShiftActivity
import com.pelvovik.core.android.model.network.APIError
import com.pelvovik.core.android.service.AssetManager
import com.pelvovik.core.android.service.EventManager
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.NewsManager
import com.pelvovik.core.android.service.PatrolManager
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.typeclasses.subscribeOnce
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class LogoutActivity : SRBaseActivity() {

    private val networkServices = NetworkServices.getInstance()
    private val persistenceServices = PersistenceServices.getInstance()

    private val eventManager = EventManager.getInstance()
    private val patrolManager = PatrolManager.getInstance()
    private val taskManager = TaskManager.getInstance()

    /**
     * Leaving this empty blocks back navigation, so the screen only closes through the finish
     * calls in the logout flow.
     */
    override fun onBackPressed() {
        // Nope. Don't allow back pressed to kick in.
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logout)
        tryToLogOut()
    }

    private fun tryToLogOut() {
        // The sync checks run in the order events, patrols, tasks. The first unsynced one shows
        // its message and closes the screen after 3000 ms, without any network call.
        if (!eventManager.isSynced()) {
            showSnackBar(getString(R.string.error_upload_must_finish))
            after(3000) { finish() }
            return
        }

        if (!patrolManager.isSynced()) {
            showSnackBar(getString(R.string.error_patrol_upload_mush_finish))
            after(3000) { finish() }
            return
        }

        if (!taskManager.isSynced()) {
            showSnackBar(getString(R.string.error_task_upload_must_finish))
            after(3000) { finish() }
            return
        }

        // With no stored user, the method returns without a message and the screen stays open.
        val me = persistenceServices.user ?: return

        // If there are any assets assigned to this user... they must be handed over.
        val accessControl = me.isCustomerOrClient || me.isManagerOrHigher || me.isSupervisor

        // Customers, clients, managers and supervisors skip the asset check. Everyone else fetches
        // their profile, and the assigned assets (an empty list when absent) are stored in
        // AssetManager before handovers are counted.
        if (accessControl) { checkShiftsThenLogout() } else {
            networkServices.usersAPI.getProfile().subscribeOnce {
                it.onSuccess { user ->
                    val myAssets = user.operational?.assignedAssets ?: listOf()
                    AssetManager.instance.myAssets = myAssets

                    val requiredHandovers = AssetManager.instance.handoversRequiredFrom(myAssets)

                    if (requiredHandovers > 0) { promptAssetHandover(myAssets) }
                    else { checkShiftsThenLogout() }
                }

                // A 401 clears the local session but does not restart the app. Every error path
                // closes this screen after 2000 ms.
                it.onError { throwable ->
                    if (throwable is APIError && throwable.status == 401) {
                        // Unauthorized: clear the local session.
                        clearData()
                    } else if (throwable is UnknownHostException || throwable is SocketTimeoutException) {
                        showSnackBar(throwable.localizedMessage)
                    } else {
                        showSnackBar(getString(R.string.error_unable_asset_check))
                    }

                    this@LogoutActivity.after(2000) { finish() }
                }
            }
        }
    }

    fun checkShiftsThenLogout() {
        val shiftAccountingEnabled = RegionManager.getInstance().securityCompany?.hasAttendanceTracking() ?: false
        // A missing user counts as a supervisor, so logout goes ahead without the shift check.
        val isSupervisor = persistenceServices.user?.isSupervisorOrHigher ?: true

        if (isSupervisor) { reallyTryToLogOut(); return }
        // The customer and passenger apps never check shifts.
        if (BaseApplication.instance.app == App.CUSTOMER || BaseApplication.instance.app == App.PASSENGER) {
            reallyTryToLogOut()
            return
        }

        if (shiftAccountingEnabled && !isSupervisor) {
            // Only the first shift returned is examined. If it exists and its last activity is
            // anything other than END_SHIFT, logout is refused.
            networkServices.attendanceAPI.getShifts(persistenceServices.userId, "", 0, 1, null, null).subscribeOnceUI {
                it.onSuccess { shifts ->
                    val currentShift = shifts.data?.firstOrNull()
                    if (currentShift != null && currentShift.lastActivityType != ShiftActivity.ActivityType.END_SHIFT) {
                        showSnackBar(R.string.shift_not_finished_error_label)
                        this@LogoutActivity.after(2000) { finish() }
                        return@onSuccess
                    }

                    reallyTryToLogOut()
                }

                // Network failures show the exception's own message, and other failures show a
                // generic logout error. Both close the screen after 2000 ms.
                it.onError { throwable ->
                    if (throwable is UnknownHostException || throwable is SocketTimeoutException) {
                        showSnackBar(throwable.localizedMessage)
                    } else {
                        showSnackBar(getString(R.string.error_logged_out_failed))
                    }

                    this@LogoutActivity.after(2000) { finish() }
                }
            }
        } else {
            reallyTryToLogOut()
        }
    }

    fun reallyTryToLogOut() {
        // A success or a 401 clears the session, while other errors only show a message. The
        // restart code below runs inside the same callback, so it runs for every result.
        NetworkServices.getInstance().authAPI.logout().subscribeOnceUI {
            it.onSuccess {
                clearData()
            }

            it.onError { throwable ->
                if (throwable is APIError && throwable.status == 401) {
                    clearData()
                } else {
                    showSnackBar(getString(R.string.error_logged_out_failed))
                }
            }

            // If the package has no launch intent, only this screen closes. Otherwise all
            // activities of this task affinity finish and the launch activity starts in a fresh
            // task.
            val i = packageManager.getLaunchIntentForPackage(packageName)

            if (i == null) {
                finish()
            } else {
                finishAffinity()  // finish any running activities
                startActivity(Intent.makeRestartActivityTask(i.component))
            }
        }
    }

    /**
     * Clears the news session first, then the persistence session.
     */
    fun clearData() {
        NewsManager.getInstance().clearSession()
        PersistenceServices.getInstance().clearSession()
    }

    /**
     * This screen finishes before any dialog opens, and the dialog is scheduled 10 ms later.
     * Callers must first confirm that at least one handover is required, otherwise this throws.
     * For example, three required handovers show the many-asset dialog with "3", and one shows the
     * single-asset dialog.
     */
    fun promptAssetHandover(assets: List<Asset>) {
        finish()

        val numAssets = AssetManager.instance.handoversRequiredFrom(assets)
        val toHandOff = AssetManager.instance.firstHandoverFrom(assets) ?: throw Exception("Handover prompt launched with nothing to hand over.")

        after(10) {
            if (numAssets > 1) { promptHandoverMany(numAssets) }
            else { promptHandoverOne(toHandOff) }
        }
    }

    fun promptHandoverMany(numAssets: Int) {
        // Builds a dialog with the handover count whose positive button opens AssetListActivity
        // and then closes the dialog.
        val builder = DialogActivity.OldBuilder()
        builder.title = getString(R.string.asset_handover_label)
        builder.message = getString(R.string.label_asset_handover, numAssets.toString())
        builder.positiveString = getString(R.string.action_manage_assets)
        builder.positiveAction = {
            val activity = it.dialogArtist.activity
            activity.startActivity(Intent(activity, AssetListActivity::class.java))
            it.close()
        }
        builder.startFrom(this)
    }

    fun promptHandoverOne(toHandOff: Asset) {
        val builder = DialogActivity.Builder()
        // The asset dialog can only be built once the dialog artist is ready, so its setup runs in
        // this callback.
        builder.onDialogArtistReady = {
            val dialog = DialogAsset(it)
            dialog.setAsset(toHandOff)
            dialog.setTitle(dialog.getString(R.string.asset_handover_label))
            dialog.setMessage(dialog.getString(R.string.label_assigned_asset_handover))
            dialog.show()
        }
        builder.startFrom(this@LogoutActivity)
    }
}
