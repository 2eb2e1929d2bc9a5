/*
 * Shows the current active distress on a map and swaps the dialogs shown as its status changes.
 * onCreate waits for the map fragment to report that its artists exist. onArtistsCreated then
 * builds the dialogs, subscribes to the distress manager's update and error streams, and calls
 * setDistress, which redraws everything from DistressManager.activeDistress. The forward and
 * backward buttons ask the manager to move the status one step, and the result comes back through
 * the same update subscription. compulsoryDialog is the dialog that most close actions return to,
 * and the companion flag isOpen tracks whether an instance is running.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.dialogs.DialogArtist
import com.pelvovik.core.android.dialogs.DialogAwaiting
import com.pelvovik.core.android.dialogs.DialogBase
import com.pelvovik.core.android.dialogs.DialogDistress
import com.pelvovik.core.android.dialogs.DialogDistressResponder
import com.pelvovik.core.android.dialogs.DialogUser
import com.pelvovik.core.android.maps.MapArtist
import com.pelvovik.core.android.maps.MapButtonFragment
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.entity.Distress
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.service.DistressManager
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI

/**
 * Tracking a distress from an active point of view, showing their current status, progress and
 * location on the map.
 */
class DistressActiveActivity : SRBaseActivity() {

    private lateinit var mapButtonFragment: MapButtonFragment
    private lateinit var mapArtist: MapArtist
    private lateinit var dialogArtist: DialogArtist
    private lateinit var dialogDistressDistresser: DialogDistressResponder
    private lateinit var dialogDistress: DialogDistress
    private lateinit var dialogDistressee: DialogUser
    private lateinit var distress: Distress
    private lateinit var dialogDistresser: DialogUser
    /**
     * Null until the first unresolved update; a DialogAwaiting while the status is NEW, then
     * either the responder controls or the plain distress dialog.
     */
    private var compulsoryDialog: DialogBase? = null
    private val distressManager = DistressManager.getInstance()
    /**
     * The two flags let the camera jump to the distress at most twice. If it is first seen without
     * a responder, the move at the second check sets the started flag, and a later update with a
     * responder moves once more. If a responder is already present, the first check sets both
     * flags, so there is only one move.
     */
    private var movedAlreadyOnAssigned = false
    private var movedAlreadyOnStarted = false
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_active_distress)

        mapButtonFragment = supportFragmentManager.findFragmentById(R.id.mapButtonFragment) as MapButtonFragment

        // mapArtist and dialogArtist are lateinit and come from the fragment, so all map-dependent
        // setup waits for this callback.
        mapButtonFragment.onArtistsCreated = {
            onArtistsCreated()
        }

        mapButtonFragment.leftButton.visibleOrGone(false)

        // Location changes are deliberately given an empty handler on this screen.
        mapButtonFragment.onLocationChanged = { }
    }

    private fun onArtistsCreated() {
        mapArtist = mapButtonFragment.mapArtist
        dialogArtist = mapButtonFragment.dialogArtist

        //Always dark mode for distress mode
        mapButtonFragment.goToDarkMode(true)

        //Bind debug button if necessary
        DebugActivity.bindIfEnabledTo(this, mapButtonFragment.rightButton)

        dialogDistressDistresser = DialogDistressResponder(dialogArtist)
        dialogDistress = DialogDistress(dialogArtist)
        dialogDistressee = DialogUser(dialogArtist)
        dialogDistresser = DialogUser(dialogArtist)

        // Nothing is shown until setDistress chooses which dialog belongs on screen.
        dialogArtist.hide()
        
        dialogDistressDistresser.setCloseable(false)
        dialogDistress.setCloseable(false)

        dialogDistressDistresser.backwardAction = {
            backwardClicked()
        }

        dialogDistressDistresser.forwardsAction = {
            forwardsClicked()
        }

        // From the responder controls, tapping the distressee opens that person's dialog on top.
        dialogDistressDistresser.onDistresseeClicked = {
            dialogDistressee.show()
        }

        dialogDistressee.backwardAction = {
            backwardClicked()
        }

        dialogDistressee.forwardsAction = {
            forwardsClicked()
        }

        dialogDistressDistresser.closeAction = {
            showCompulsoryDialog()
        }

        dialogDistress.closeAction = {
            showCompulsoryDialog()
        }

        // Every change to the active distress re-runs the full redraw, and untilDestroy ties the
        // subscription to this activity.
        distressManager.activeDistressUpdated.subscribeUI {
            setDistress()
        }.untilDestroy()

        // A failed transition surfaces as a snackbar, and the spinners started in backwardClicked
        // or forwardsClicked are cleared here because no update will arrive to clear them.
        distressManager.activeDistressErrors.subscribeUI {
            //Handle errors
            this.showSnackBar(it.localizedMessage)

            //Stop both progress indicators
            dialogDistressee.showProgress(false)
            dialogDistressDistresser.showProgress(false)
        }.untilDestroy()

        // This is the initial tap handler, used while the distress is NEW. setDistress replaces it
        // once the status moves on.
        mapArtist.onClick = {
            mapArtist.selectOnly(it)

            when(it) {
                is User ->
                    if (it.isNotMe) {
                        DialogUser(dialogArtist).apply {
                            setUser(it)
                            closeAction = {
                                showCompulsoryDialog()
                            }
                        }.show()
                    }
            }
        }

        // An update may have arrived before the artists existed and returned early, so the screen
        // is drawn once here.
        setDistress()
    }

    override fun onStart() {
        super.onStart()
        // isOpen becomes true on every start but false only when the stop comes from finishing, so
        // a backgrounded screen still counts as open.
        isOpen = true
    }

    override fun onStop() {
        super.onStop()
        if (isFinishing) {
            isOpen = false
        }
    }

    /**
     * Back is swallowed, so the screen only closes through the finish calls in setDistress.
     */
    override fun onBackPressed() {
        //Don't do anything
    }

    /**
     * This needs distress to be assigned already, which setDistress does before it can return
     * without finishing.
     */
    internal fun showCompulsoryDialog() {
        compulsoryDialog?.let { dialogArtist.show(it) }
        
        //Select the distress
        mapArtist.selectOnly(distress)
    }

    /**
     * It rebuilds the screen from the manager's current distress, and it is called on every
     * update, so each step must be safe to repeat. A missing distress finishes the activity. A
     * resolved one ends in the completion screen. A NEW one shows only the awaiting dialog. Any
     * other status fills the dialogs and installs a tap handler bound to this update's distressee
     * and responder.
     */
    @Suppress("NON_EXHAUSTIVE_WHEN")
    private fun setDistress() {
        val distress = DistressManager.getInstance().activeDistress ?: finish().let { return }
        this.distress = distress

        if (distress.isResolved) {
            mapArtist.remove(distress)
            
            dialogArtist.hide()

            // The flag passed is true only for exactly RESOLVED, even though this branch runs for
            // any status where isResolved holds.
            ImageDialogActivity
                    .forCompletedDistress(distress.currentStatus == Distress.Status.RESOLVED)
                    .apply {
                        // Closing the completion screen clears the manager's active distress, so
                        // no further update can reopen this flow, and then finishes both screens.
                        closeAction = {
                            DistressManager.getInstance().activeDistress = null
                            finish()
                            this@DistressActiveActivity.finish()
                        }
                    }
                .startFrom(this)
        } else {
            // An update can arrive before the fragment has built its artists, and this branch
            // touches mapArtist, so it waits for the call in onArtistsCreated.
            if(!mapButtonFragment.artistsCreated()) {
                return
            }

            refreshNearbyUsersOnMap()

            val distressee = distress.distressee ?: throw Exception("Null distressee provided to active distress fragment.")
            val responder = distress.responder

            mapArtist.add(distress)

            if (!movedAlreadyOnAssigned && responder != null) {
                movedAlreadyOnAssigned = true
                movedAlreadyOnStarted = true
                mapArtist.moveTo(distress)
            }

            if (!movedAlreadyOnStarted) {
                movedAlreadyOnStarted = true
                mapArtist.moveTo(distress)
            }

            //Are we the distressee or distresser? Should we show the distresser controls and receiver controls?
            val currentUserId = PersistenceServices.getInstance().user?.general?.id
            // The roles come from comparing the stored user's id against the responder's and
            // distressee's ids.
            val distresserIsMe = currentUserId == responder?.general?.id
            val receiverIsMe = currentUserId == distressee.general?.id

            //Display map in distress mode
            mapButtonFragment.setInDistress(true)

            /*
            Don't show the distress UI while the distress is still new.
             */
            if (distress.currentStatus == Distress.Status.NEW) {
                //Show the awaiting dialog once
                if (compulsoryDialog !is DialogAwaiting) {
                    DialogAwaiting.forDistress(dialogArtist).apply {
                        show()
                        compulsoryDialog = this
                    }
                }
                return
            }

            //Set dialogs
            dialogDistressDistresser.setDistressItem(distress)
            dialogDistress.setDistressItem(distress)
            dialogDistresser.setDistress(distress)
            dialogDistressee.setDistress(distress)

            responder?.also { dialogDistresser.setUser(it) }
            dialogDistressee.setUser(distressee)

            dialogDistressee.setDistresserMode(distresserIsMe)

            //The responder gets the controls, everyone else the plain distress dialog
            val newDialog = if (distresserIsMe) {
               dialogDistressDistresser
            } else {
                dialogDistress
            }

            // Closing either person's dialog goes straight back to this update's chosen dialog,
            // not through showCompulsoryDialog.
            dialogDistresser.closeAction = {
                dialogArtist.show(newDialog)
            }

            dialogDistressee.closeAction = {
                dialogArtist.show(newDialog)
            }

            // The chosen dialog is pushed on screen only when leaving the empty or awaiting state.
            // Later updates just refresh its contents in place, so a dialog the user has opened
            // stays put.
            val wasEmpty = compulsoryDialog == null
            val wasAwaiting = compulsoryDialog is DialogAwaiting

            //If not already showing, show the dialog and also select the distress
            if (wasEmpty || wasAwaiting) {
                mapArtist.selectOnly(distress)
                dialogArtist.show(newDialog)
            }

            compulsoryDialog = newDialog

            // Each update replaces the handler so it compares against the latest distressee and
            // responder. A tap on either party who is not the current user opens their dialog. Any
            // other user gets a fresh DialogUser, and tapping the distress recentres and restores
            // the compulsory dialog.
            mapArtist.onClick = { item ->
                mapArtist.selectOnly(item)

                if (item == distressee && !receiverIsMe) {
                    dialogArtist.show(dialogDistressee)
                }

                if (item == responder && !distresserIsMe) {
                    dialogArtist.show(dialogDistresser)
                }

                when(item) {
                    is User ->
                        if (item != responder && item != distressee) {
                            DialogUser(dialogArtist).apply {
                                setUser(item)
                                closeAction = {
                                    showCompulsoryDialog()
                                }
                            }.show()
                        }
                    is Distress -> {
                        mapArtist.moveTo(item)
                        showCompulsoryDialog()
                    }
                    else -> {}
                }
            }

            // A successful update ends any pending transition, so both spinners stop.
            dialogDistressee.showProgress(false)
            dialogDistressDistresser.showProgress(false)
        }
    }

    /**
     * The status is moved one step left. A missing status or no left neighbour throws. Otherwise
     * the outcome arrives through activeDistressUpdated or activeDistressErrors.
     */
    private fun backwardClicked() {
        dialogDistressee.showProgress(true)
        dialogDistressDistresser.showProgress(true)

        val currentStatus = distress.currentStatus ?: throw Exception("Distress has no status.")
        val newStatus = currentStatus.leftStatus() ?: throw Exception("No new status.")
        distressManager.transitionToStatus(newStatus)
    }

    private fun forwardsClicked() {
        dialogDistressee.showProgress(true)
        dialogDistressDistresser.showProgress(true)

        val currentStatus = distress.currentStatus ?: throw Exception("Distress has no status.")
        val newStatus = currentStatus.rightStatus() ?: throw Exception("No new status.")
        distressManager.transitionToStatus(newStatus)
    }

    /**
     * The fetch runs on every unresolved update past the artist check, and is skipped when the app
     * flag disables nearby users.
     */
    private fun refreshNearbyUsersOnMap() {
        if (!BaseApplication.instance.appFlags.showNearbyUsers) {
            return
        }

        //Customers only see nearby users once a responder is assigned
        if (BaseApplication.instance.app == App.CUSTOMER && distress.responder == null) {
            return
        }

        // Only a successful outcome changes the map; a failure leaves the previous markers in
        // place.
        NetworkServices.getInstance().usersAPI.getUsers().subscribeOnceUI {  outcome ->
            outcome.onSuccess {
                addUsersToMap(it)
            }
        }
    }

    /**
     * Both parties of the distress are excluded, since they are drawn separately, and only guards
     * and responders are kept. Old markers whose ids match "user" are removed first so each fetch
     * replaces the previous batch instead of adding to it.
     */
    internal fun addUsersToMap(users: List<User>) {
        val nearbyUsers = users.filter { it.general?.id != distress.distressee?.general?.id
                && it.general?.id != distress.responder?.general?.id
                && (it.isGuard || it.isResponder)
        }

        //Remove all old users first
        mapArtist.removeItemsForIdsMatching("user")

        //Add the new batch of users
        mapArtist.add(nearbyUsers)
    }

    companion object {
        var isOpen = false
    }
}
