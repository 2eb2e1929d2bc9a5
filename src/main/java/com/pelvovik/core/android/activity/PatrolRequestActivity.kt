/*
 * Shows a map with an overlay and a dialog that cannot be closed, asking the user to start a
 * patrol and optionally highlighting one patrol definition. Setup waits until the map fragment
 * reports its artists are created. Then the launch parameters are read from the builder and the
 * dialog is built. Accepting opens the barcode scanner and declining finishes the activity. A
 * scanned code goes to the patrol manager, and its output is observed: success opens the active
 * patrol screen, while failure shows an error chosen by exception type.
 */
package com.pelvovik.core.android.activity

import android.content.Intent
import android.os.Bundle
import com.pelvovik.core.android.R
import com.pelvovik.core.android.dialogs.DialogPatrolRequest
import com.pelvovik.core.android.maps.MapButtonFragment
import com.pelvovik.core.android.model.entity.PatrolDefinition
import com.pelvovik.core.android.service.PatrolManager
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI

class PatrolRequestActivity : BuiltActivity() {

    private lateinit var builder: Builder
    private lateinit var mapButtonFragment: MapButtonFragment
    private val patrolManager = PatrolManager.getInstance()
    /**
     * The launcher is a field initializer, so it is registered before onCreate runs. A null result
     * is ignored.
     */
    private val barcodeLauncherHandler = BarcodeScannerActivity.launcherAndHandler(this) { intentResult ->
        intentResult?.onSuccess { scanData -> this.handleCode(scanData) }
        intentResult?.onError { e -> showSnackBar(e.localizedMessage) }
    }

    /**
     * Parameters used to launch this activity.
     */
    class Builder : BuilderFor<PatrolRequestActivity>(PatrolRequestActivity::class.java) {
        var title: String? = null
        var message: String? = null
        var patrolDefinition: PatrolDefinition? = null
        var patrolDefinitionId: String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_request)

        mapButtonFragment =
                supportFragmentManager.findFragmentById(R.id.mapButtonFragment) as MapButtonFragment

        mapButtonFragment.leftButton.visibleOrGone(false)
        // Setup is deferred to this callback because setPatrol reads the fragment's map and dialog
        // artists.
        mapButtonFragment.onArtistsCreated = {
            mapButtonFragment.setOverlayTint(R.color.patrol_request_overlay)
            mapButtonFragment.showOverlay(true)

            // Configure the activity from builder.
            setPatrolFromBuilder()
        }
    }

    /**
     * Pull out the patrol definition if it's in the super builder, if not seek it out by id.
     */
    private fun setPatrolFromBuilder() {
        // The cast assumes the activity was launched through this class's Builder.
        builder = superBuilder as Builder
        // An explicit definition takes priority over an id. An id the manager cannot resolve falls
        // through to setPatrol(null), so the dialog still appears, just without a patrol on the
        // map.
        builder.patrolDefinition?.let {
            setPatrol(it)
            return
        }
        builder.patrolDefinitionId?.let {
            patrolManager.definitionFromId(it)?.also { definition ->
                setPatrol(definition)
                return
            }
        }
        setPatrol(null)
    }

    private fun setPatrol(patrolDef: PatrolDefinition?) {

        val artist = mapButtonFragment.mapArtist
        val dialogArtist = mapButtonFragment.dialogArtist

        // A null or blank builder message falls back to the default start-patrol label.
        val message = 
                builder.message?.takeIf { it.isNotBlank() }
                ?: getString(R.string.label_start_patrol)

        patrolDef?.also {
            artist.add(it)
            artist.moveTo(it)
        }

        DialogPatrolRequest(dialogArtist).apply {
            setPatrol(patrolDef)
            setMessage(message)
            setCloseable(false)
            setNegativeAction { decline() }
            setPositiveAction { accept() }
            show()
        }
    }

    private fun accept() {
        barcodeLauncherHandler.launch(null)
    }

    private fun decline() {
        finish()
    }

    fun handleCode(code: String) {
        showProgress(true)
        // The output is subscribed to before startPatrolFromCode is called, so the observer is
        // already attached when that call produces its result.
        PatrolManager.getInstance().outputPatrol.subscribeOnceUI({
            showProgress(false)
            it.onSuccess {
                finish()
                startActivity(Intent(this, PatrolActiveActivity::class.java))
            }
            it.onError { t -> patrolError(t) }
        })
        PatrolManager.getInstance().startPatrolFromCode(code)
    }

    fun patrolError(t: Throwable) {
        // A wrong site and a missing qualification each get a specific message and icon. Any other
        // failure is reported as an invalid QR code.
        when (t) {
            is PatrolManager.SiteException -> {
                showError(R.string.patrol_scan_error_user_wrong_site,
                    R.drawable.icon_site_notification)

            }
            is PatrolManager.QualificationException -> {
                showError(R.string.patrol_scan_error_user_not_qualified,
                    R.drawable.icon_patrol_notification)

            }
            else -> {
                showError(R.string.error_invalid_qr_code,
                    R.drawable.icon_scan_notification)
            }
        }
    }

    // Back navigation is disabled.
    override fun onBackPressed() {}
}
