// The views of activity_message_filter.xml, read from a screen, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.activity_message_filter

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvovik.core.android.R

/**
 * Every read repeats findViewById on the activity's content view. The task filter packages declare
 * some of the same names for Activity, so a file that star-imports two of these packages gets an
 * ambiguity on those names.
 */
val Activity.backButtonView: View get() = findViewById(R.id.backButtonView)
/**
 * Each filter row comes as three views that share a prefix: a Layout, a TextView and a
 * CrossOrArrowIcon ImageView. The rows are from, to, participants, recipient and sender.
 */
val Activity.fromCrossOrArrowIcon: ImageView get() = findViewById(R.id.fromCrossOrArrowIcon)
val Activity.fromTimeLayout: View get() = findViewById(R.id.fromTimeLayout)
val Activity.fromTimeTextView: TextView get() = findViewById(R.id.fromTimeTextView)
val Activity.participantsCrossOrArrowIcon: ImageView get() = findViewById(R.id.participantsCrossOrArrowIcon)
val Activity.participantsLayout: View get() = findViewById(R.id.participantsLayout)
val Activity.participantsTextView: TextView get() = findViewById(R.id.participantsTextView)
val Activity.recipientCrossOrArrowIcon: ImageView get() = findViewById(R.id.recipientCrossOrArrowIcon)
val Activity.recipientLayout: View get() = findViewById(R.id.recipientLayout)
val Activity.recipientTextView: TextView get() = findViewById(R.id.recipientTextView)
val Activity.resetButton: View get() = findViewById(R.id.resetButton)
val Activity.senderCrossOrArrowIcon: ImageView get() = findViewById(R.id.senderCrossOrArrowIcon)
val Activity.senderLayout: View get() = findViewById(R.id.senderLayout)
val Activity.senderTextView: TextView get() = findViewById(R.id.senderTextView)
/**
 * Typed as LinearLayout, so its LinearLayout members can be used without a cast. The view under
 * R.id.statusLayout must be a LinearLayout or a subclass, or the read fails.
 */
val Activity.statusLayout: LinearLayout get() = findViewById(R.id.statusLayout)
val Activity.toCrossOrArrowIcon: ImageView get() = findViewById(R.id.toCrossOrArrowIcon)
val Activity.toTimeLayout: View get() = findViewById(R.id.toTimeLayout)
val Activity.toTimeTextView: TextView get() = findViewById(R.id.toTimeTextView)
