/*
 * Runs a five-second countdown before a distress is started, and lets the user cancel it.
 * displayUpdate schedules a one-shot TimerTask every millisCheck milliseconds. The task switches
 * to the UI thread, updates the counter and progress bar, lowers millisRemaining and schedules the
 * next task. When the time reaches zero it asks the view model to try the distress. The view
 * model's outputs then open DistressActiveActivity, finish the screen on cancel, or reveal a phone
 * button on error.
 */
package com.pelvovik.core.android.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Distress
import com.pelvovik.core.android.service.DistressManager
import com.pelvovik.core.android.util.visibleOrNot
import com.pelvovik.core.android.viewmodel.ActiveDistressStartViewModel
import java.util.Timer
import java.util.TimerTask

class DistressStartActivity : SRBaseActivity() {

    private var timerTask : TimerTask? = null
    private val viewModel : ActiveDistressStartViewModel = ActiveDistressStartViewModel()

    private var millisTarget : Int = 5000
    internal var millisRemaining : Int = 5000
    internal var millisCheck : Int = 200

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_distress_start)
        addViewModels(viewModel)

        findViewById<ImageButton>(R.id.start_distress_cancel_button).setOnClickListener {
            cancelDistress()
        }

        viewModel.outputCancelled.subscribeUI { finish() }.untilDestroy()
        viewModel.outputDistressItem.subscribeUI { startDistress(it) }.untilDestroy()
        viewModel.outputError.subscribeUI { onError() }.untilDestroy()

        displayUpdate()
    }

    internal fun displayUpdate(){
        if(millisRemaining > 0) {
            val task = object : TimerTask() {
                override fun run() {
                    this@DistressStartActivity.runOnUiThread {
                        // Drawn before the decrement, as whole seconds rounded up: 5000 and 4200
                        // both show "5", 200 shows "1", and at 0 the else branch shows the finish
                        // label.
                        findViewById<TextView>(R.id.start_distress_counter_view).text = Math.ceil(millisRemaining/1000.0).toInt().toString()
                        millisRemaining -= millisCheck
                        val progressBar = findViewById<ProgressBar>(R.id.start_distress_progress_bar)
                        // Multiplying before dividing keeps integer precision; with max 100 and
                        // 4800 remaining this gives 96.
                        progressBar.progress = progressBar.max * millisRemaining / millisTarget
                        displayUpdate()
                    }
                }
            }
            // Each step uses a new Timer for a single run, so the countdown continues only because
            // run() calls displayUpdate again.
            Timer().schedule(task, millisCheck.toLong())
            // Only the latest task is kept; cancelling it breaks the chain, because no other code
            // schedules the next step.
            timerTask = task
        } else{
            findViewById<TextView>(R.id.start_distress_counter_view).text = getString(R.string.finish_counter_label)
            viewModel.inputTryDistress.onNext(Unit)
        }
    }

    private fun startDistress(distressItem: Distress) {
        DistressManager.getInstance().activeDistress = distressItem
        startActivity(Intent(this, DistressActiveActivity::class.java))
        finish()
    }

    private fun cancelDistress() {
        timerTask?.let {
            it.cancel()
            finish()
        }
        // The view model is notified even when no task was pending; its outputCancelled is also
        // wired to finish().
        viewModel.inputCancelTrigger.onNext(Unit)
    }

    override fun onBackPressed() = cancelDistress()

    private fun onError() {
        // On error the phone controls appear, and the button opens CallActivity with
        // divertToOperations set.
        findViewById<TextView>(R.id.phoneTextView).visibleOrNot(true)
        findViewById<ImageButton>(R.id.phoneButton).visibleOrNot(true)
        findViewById<ImageButton>(R.id.phoneButton).setOnClickListener {
			CallActivity.Builder().apply{
                divertToOperations = true
            }.startFrom(activity = this)
		}
    }
}
