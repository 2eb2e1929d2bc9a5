/*
 * Startup waits for the map fragment's artists, then takes the distress from the builder or finds
 * it by id in a fresh fetch. setDistress records it as requested, draws and centres it, and opens
 * a dialog that only accept or decline can leave. A successful accept stores the returned distress
 * before switching screens, and a successful decline just finishes. requestShown ties back
 * navigation to whether that dialog has been shown.
 */
package com.pelvovik.core.android.activity

import android.content.Intent
import android.os.Bundle
import com.pelvovik.core.android.R
import com.pelvovik.core.android.dialogs.DialogDistressRequest
import com.pelvovik.core.android.maps.MapButtonFragment
import com.pelvovik.core.android.model.entity.Distress
import com.pelvovik.core.android.service.DistressManager
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI

/**
 * Asks this user to respond to a distress: the distress is drawn on the map with
 * DialogDistressRequest over it. Accepting makes it the active distress and opens
 * DistressActiveActivity; declining hands it back and closes the screen.
 */
class DistressRequestActivity : BuiltActivity() {

    /**
     * Assigned only inside setDistressFromBuilder, which runs after the map artists exist; as a
     * lateinit, reading it earlier throws.
     */
    private lateinit var builder: Builder
    private lateinit var mapButtonFragment: MapButtonFragment
    private val distressManager = DistressManager.getInstance()
    /**
     * Set once the distress is shown and never cleared, so from then on back does nothing.
     */
    private var requestShown = false

    /**
     * Parameters used to launch this activity: the distress itself, or only its id.
     */
    class Builder : BuiltActivity.BuilderFor<DistressRequestActivity>(DistressRequestActivity::class.java) {
        /**
         * A full distress here is used as is; distressId is only consulted when distress is null.
         */
        var distress: Distress? = null
        var distressId: String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_request)

        mapButtonFragment =
                supportFragmentManager.findFragmentById(R.id.mapButtonFragment) as MapButtonFragment

        mapButtonFragment.leftButton.visibleOrGone(false)
        // Setup waits for the map artists, since setDistress draws the distress on the map and the
        // dialog through them.
        mapButtonFragment.onArtistsCreated = {
            mapButtonFragment.setOverlayTint(R.color.distress_request_overlay)
            mapButtonFragment.showOverlay(true)

            // Configure the activity from builder.
            setDistressFromBuilder()
        }
    }

    /**
     * Pull out the distress if it's in the super builder, if not fetch it by id.
     */
    private fun setDistressFromBuilder() {
        builder = superBuilder as Builder
        builder.distress?.let {
            setDistress(it)
            return
        }
        // With neither a distress nor an id, the not-found message is shown at once.
        val id = builder.distressId ?: return distressNotFound()
        showProgress(true)
        // All distresses are fetched and searched by id; progress is hidden before the result is
        // handled either way.
        distressManager.fetchDistresses().subscribeOnceUI {
            showProgress(false)
            it.onSuccess { distresses ->
                distresses.firstOrNull { distress -> distress.id == id }
                        ?.let { distress -> setDistress(distress) }
                        ?: distressNotFound()
            }
            // On a failed fetch nothing is drawn and requestShown stays false, so back still
            // closes the screen.
            it.onError { t -> showSnackBar(t) }
        }
    }

    private fun setDistress(distress: Distress) {
        val artist = mapButtonFragment.mapArtist
        val dialogArtist = mapButtonFragment.dialogArtist

        // Remembered, so the resume task-check does not offer the same distress again.
        distressManager.addRequestedDistress(distress)

        artist.add(distress)
        artist.moveTo(distress)
        requestShown = true

        DialogDistressRequest(dialogArtist).apply {
            this.distress = distress
            // A distress already assigned to this user asks to confirm or deny the assignment.
            setAssigned(distress.currentStatus == Distress.Status.NEW_ASSIGNED)
            // Not closeable, so the dialog can only be left through accept or decline, matching
            // the disabled back button.
            setCloseable(false)
            negativeAction = { decline(it, distress) }
            positiveAction = { accept(it, distress) }
            show()
        }
    }

    private fun accept(dialog: DialogDistressRequest, distress: Distress) {
        // Without an id there is nothing to accept, so the tap is ignored and the dialog stays up.
        val id = distress.id ?: return
        dialog.showProgress(true)
        distressManager.acceptDistress(id).subscribeOnceUI {
            dialog.showProgress(false)
            it.onSuccess { accepted ->
                // Set before the activity starts so that screen can read the active distress.
                distressManager.activeDistress = accepted
                // Finishes first so that back navigation from the active distress does not return
                // to this screen.
                finish()
                startActivity(Intent(this, DistressActiveActivity::class.java))
            }
            // A failed accept leaves the dialog open, so the user can accept again or decline.
            it.onError { t -> showSnackBar(t) }
        }
    }

    private fun decline(dialog: DialogDistressRequest, distress: Distress) {
        // Without an id no decline is sent and the screen just closes.
        val id = distress.id ?: return finish()
        // Declining sends this device's point, so it throws while no location is known.
        val request = try {
            distressManager.declineDistress(id)
        } catch (e: Exception) {
            // The exception goes to a snackbar, and the dialog stays up without progress.
            return showSnackBar(e)
        }
        dialog.showProgress(true)
        request.subscribeOnceUI {
            dialog.showProgress(false)
            it.onSuccess { finish() }
            // A failed decline keeps the screen and dialog open for another try.
            it.onError { t -> showSnackBar(t) }
        }
    }

    /**
     * The distress is no longer open (or was never known): the user is told so, and the screen
     * closes through the message's action or back.
     */
    private fun distressNotFound() {
        // The text and the OK action are passed as a label-to-callback pair; OK finishes the
        // activity.
        showSnackBar(
            getString(R.string.distress_request_not_found_label),
            getString(R.string.ok_action) to { finish() }
        )
    }

    // Back navigation is disabled while the request is shown, so it is either accepted or declined.
    override fun onBackPressed() {
        if (!requestShown) super.onBackPressed()
    }
}
