/*
 * Shows a waiting dialog without a close button whose bar sweeps side to side: a timer fires every
 * 25 ms, posts animateBar to the UI thread, and animateBar shifts layout weight between two spacer
 * views. The factories preset the text, forDistress also hides the buttons, and closing cancels
 * the timer task.
 */
package com.pelvovik.core.android.dialogs

import android.view.View
import android.widget.LinearLayout
import com.pelvovik.core.android.R
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.visibleOrGone
import java.util.Timer
import java.util.TimerTask
import kotlin.math.sin

class DialogAwaiting(dialogArtist: DialogArtist) : DialogBase(dialogArtist, R.layout.dialog_awaiting) {
	companion object {
		fun forDistress(dialogArtist: DialogArtist): DialogAwaiting {
			val dialog = DialogAwaiting(dialogArtist)
			dialog.setTitle(R.string.title_awaiting_responder)
			dialog.setMessage(R.string.awaiting_responder_label)
			
			dialog.setButtonsVisible(false)
			return dialog
		}
		fun forTransport(dialogArtist: DialogArtist): DialogAwaiting {
			val dialog = DialogAwaiting(dialogArtist)
			dialog.setTitle(R.string.arranging_trip_label)
			dialog.setMessage(R.string.arranging_trip_label)
			return dialog
		}
	}
	
	private lateinit var leftSpace: View
	private lateinit var rightSpace: View
	private lateinit var knightRiderLayout: LinearLayout
	
	var negativeAction: ((DialogAwaiting) -> Unit)? = null
	
	private var timerTask: TimerTask? = null
	
	init {
		// The action receives this dialog; the button itself does not close it.
		findButton(R.id.negativeButton).setOnClickListener { negativeAction?.invoke(this) }
		
		setCloseable(false)
		
		leftSpace = view.findViewById(R.id.leftSpace)
		rightSpace = view.findViewById(R.id.rightSpace)
		knightRiderLayout = view.findViewById(R.id.knightRideLayout)
		
		val timer = Timer()
		val task = object: TimerTask(){
			override fun run() = dialogArtist.activity.runOnUiThread { animateBar() }
		}
		
		// Starts at once, before show(), and runs on the timer's own thread, hence the
		// runOnUiThread hop in the task.
		timer.scheduleAtFixedRate(task, 0L, 25L)
		timerTask = task
		
		closeAction = { timerTask?.cancel() }
	}
	
	fun setTitle(res: Int) { findTextView(R.id.titleTextView).text = context.getString(res) }
	fun setMessage(res: Int) { setMessage(context.getString(res)) }
	fun setMessage(message: String) { findTextView(R.id.messageTextView).text = message }
	
	fun setButtonsVisible(how: Boolean) = view.childrenWithTag("whenButtons").visibleOrGone(how)
	
	var time = 0.0
	internal fun animateBar() {
		time += 0.05
		
		// sin keeps leftWeight in 0..1 and the weights always sum to 1; at 0.05 per 25 ms tick one
		// full cycle takes 2π/0.05 ≈ 126 ticks, about 3.1 seconds.
		val leftWeight = (0.5*(1 + sin(time))).toFloat()
		val rightWeight = 1 - leftWeight
		
		(leftSpace.layoutParams as LinearLayout.LayoutParams).weight = leftWeight
		(rightSpace.layoutParams as LinearLayout.LayoutParams).weight = rightWeight
		
		knightRiderLayout.requestLayout()
	}
}
