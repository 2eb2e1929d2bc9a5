/*
 * Shows a dialog-style activity with a main image and an optional status decoration, all
 * configured by a Builder that the activity reads back as superBuilder. onCreate wires every
 * close-button child, reads the builder, hides the views it does not need and, if closeAfter is
 * set, schedules an auto-close. The close buttons, the back key and the timer all go through
 * cancelTimersAndFinish, so pending timers are cancelled before the builder's closeAction runs.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.visibleOrNot
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule

class ImageDialogActivity : BuiltActivity() {

    class Builder : BuilderFor<ImageDialogActivity>(ImageDialogActivity::class.java) {
        var imageResId: Int? = null
        var decorResId: Int? = null
        /**
         * Delay in milliseconds before auto-close; zero or a negative value means the dialog never
         * closes itself.
         */
        var closeAfter = 0
        /**
         * Runs with the activity as receiver; a replacement that does not call finish leaves the
         * dialog open on every close path.
         */
        var closeAction: ImageDialogActivity.() -> Unit = { finish() }
        var showCloseButton = true
    }

    companion object {
        /**
         * With no close button and a 2000 ms timer, the user can only leave early with the back
         * key.
         */
        fun forCompletedPatrol(success: Boolean) = Builder().apply {
            closeAfter = 2000
            showCloseButton = false
            imageResId = R.drawable.icon_patrol_notification
            decorResId = if (success) R.drawable.icon_status_resolved else R.drawable.icon_status_incomplete
        }

        /**
         * closeAfter stays 0, so the dialog waits for the close button or the back key.
         */
        fun forCompletedDistress(success: Boolean) = Builder().apply {
            imageResId = R.drawable.icon_distress_notification
            decorResId = if (success) R.drawable.icon_status_resolved else R.drawable.icon_status_aborted
        }

        fun forCompletedTrip(success: Boolean) = Builder().apply {
            imageResId = R.drawable.icon_transportation_notification
            decorResId = if (success) R.drawable.icon_status_resolved else R.drawable.icon_status_aborted
        }

        fun forCompletedEvent() = Builder().apply {
            closeAfter = 2000
            imageResId = R.drawable.icon_incident_notification
            decorResId = R.drawable.icon_status_resolved
            showCloseButton = false
        }

        fun forCompletedVisitor(success: Boolean) = Builder().apply {
            closeAfter = 2000
            imageResId = R.drawable.ic_icon_visitor_signin_notification
            decorResId = if (success) R.drawable.icon_status_resolved else R.drawable.icon_status_aborted
        }
    }

    private lateinit var builder: Builder
    private var timerTask: TimerTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_dialog)

        // cancel any timers and then close activity
        findViewById<FrameLayout>(R.id.contentView)
                .childrenWithTag("closeButton").forEach { button ->
                    button.setOnClickListener { cancelTimersAndFinish() }
                }

        // The cast fails unless the activity was launched from an ImageDialogActivity.Builder.
        builder = superBuilder as Builder

        // A missing image aborts onCreate instead of showing an empty dialog.
        val imageResId = builder.imageResId
                ?: throw Exception("Launched image dialog with no image resource.")
        findViewById<ImageView>(R.id.imageView).setImageResource(imageResId)

        findViewById<ImageView>(R.id.closeButton).visibleOrGone(builder.showCloseButton)

        val decorResId = builder.decorResId
        if (decorResId != null) {
            findViewById<ImageView>(R.id.decorationImageView).setImageResource(decorResId)
        } else {
            findViewById<ImageView>(R.id.decorationImageView).visibleOrNot(false)
        }

        if (builder.closeAfter > 0) {
            // The TimerTask runs on the Timer's own thread, so closing is posted back to the UI
            // thread.
            timerTask = Timer().schedule(builder.closeAfter.toLong()) {
                runOnUiThread {
                    cancelTimersAndFinish()
                }
            }
        }
    }

    internal fun cancelTimersAndFinish() {
        // Cancelling first stops the timer from firing closeAction again after a manual close.
        timerTask?.cancel()
        builder.closeAction(this)
    }

    override fun onBackPressed() {
        cancelTimersAndFinish()
    }
}
