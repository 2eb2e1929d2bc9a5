/*
 * Lets the user flag an event, picking a reason and optionally a description, then sends a
 * FlagRequest for the event id carried by the Builder. Each setter stores its value, updates its
 * text and reruns validate. Validate enables sending only when there is a reason, and when the
 * reason is OTHER there must also be a description. onResume opens the reason picker on the first
 * resume only. Later resumes close the screen if no reason was ever chosen, or once a send has
 * succeeded.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.network.FlagRequest
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI

class ReportItemActivity : BuiltActivity() {

    private var reason: FlagRequest.Reason? = null
    private var description: String? = null
    /**
     * Marks that the automatic first picker launch was already scheduled, so later resumes mean
     * the user came back from a picker or dialog.
     */
    private var hasPicked = false
    /**
     * Set on a successful send, so the next onResume, after the success dialog, finishes the
     * activity.
     */
    var hasSent = false

    private fun pickReason() {
        PickItemActivity.WithChoices(FlagRequest.Reason.values().asList()).apply {
            title = getString(R.string.report_item_label)
            // Preselects the current reason, or nothing if none is set yet.
            chosen = listOfNotNull(reason)
            adapter = { getString(it.stringResForReason()) }
            onSuccess = { setReason(chosen.first()) }
            startFrom(this@ReportItemActivity)
        }
    }

    private fun pickDescription() {
        EditItemActivity.forLongString(R.string.description_label, description ?: "").apply {
            onSave = { setDescription(it) }
            startFrom(this@ReportItemActivity)
        }
    }

    private fun setReason(theReason: FlagRequest.Reason) {
        reason = theReason
        findViewById<TextView>(R.id.reasonTextView).text = getString(theReason.stringResForReason())
        val textView = findViewById<TextView>(R.id.descriptionLabel)
        // Strips any earlier asterisk before deciding whether to add one, so repeated picks never
        // stack marks: "Description*" becomes "Description" after picking SPAM.
        val text = textView.text.toString().replace("*", "")
        textView.text = if (reason == FlagRequest.Reason.OTHER) "$text*" else text
        validate()
    }

    private fun setDescription(s: String) {
        // Blank input is stored as null, so validate treats whitespace-only text as missing.
        description = if (s.isBlank()) null else s
        findViewById<TextView>(R.id.descriptionTextView).text = description
        validate()
    }

    private fun validate() {
        // OTHER with no description gives disabled; SPAM with no description gives enabled; no
        // reason gives disabled.
        val isValid = reason != null && (reason != FlagRequest.Reason.OTHER || description != null)
        findViewById<Button>(R.id.sendButton).isEnabled = isValid
    }

    /**
     * Exhaustive over the enum with no else, so a new reason needs a branch here.
     */
    private fun FlagRequest.Reason.stringResForReason(): Int {
        return when(this) {
            FlagRequest.Reason.SPAM                   -> R.string.report_item_spam
            FlagRequest.Reason.OFFENSIVE              -> R.string.report_item_offensive
            FlagRequest.Reason.INACCURATE             -> R.string.report_item_inaccurate
            FlagRequest.Reason.PRIVACY_VIOLATION      -> R.string.report_item_privacy
            FlagRequest.Reason.COPYRIGHT_VIOLATION    -> R.string.report_item_copyright
            FlagRequest.Reason.OTHER                  -> R.string.report_item_other
        }
    }

    class Builder(val eventId: String) : BuiltActivity.BuilderFor<ReportItemActivity>(ReportItemActivity::class.java)

    private lateinit var eventId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_item)

        // The cast only succeeds if this activity was started through this Builder.
        eventId = (superBuilder as Builder).eventId

        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        findViewById<LinearLayout>(R.id.reasonButton).setOnClickListener { pickReason() }
        findViewById<LinearLayout>(R.id.descriptionButton).setOnClickListener { pickDescription() }
        findViewById<Button>(R.id.sendButton).setOnClickListener { tryToReportItem() }

        // Starts with sending disabled, because no reason is set yet.
        validate()
    }

    override fun onResume() {
        super.onResume()
        if (hasPicked) {
            if (reason == null) finish() // picking was cancelled the first time
        } else {
            hasPicked = true
            // The first picker is deferred through after instead of being opened directly from
            // onResume.
            after(10L) { pickReason() }
        }
        // After a send the reason is non-null, so only this check finishes the screen.
        if (hasSent) {
            finish()
        }
    }

    private fun tryToReportItem() {
        showProgress(true)
        // reason is nullable by type, but the send button is only enabled once validate has
        // passed.
        val data = FlagRequest(reason, description)
        NetworkServices.getInstance().eventsAPI.flagInappropriate(eventId, data).subscribeOnceUI {
            // Progress is hidden before either outcome is handled.
            showProgress(false)
            it.onSuccess {
                hasSent = true
                DialogActivity.OldBuilder().apply {
                    title = getString(R.string.report_item_label)
                    message = getString(R.string.report_item_success)
                    startFrom(this@ReportItemActivity)
                }
            }
            it.onError {
                // On failure the screen stays open with its values kept, so the user can send
                // again.
                showSnackBar(getString(R.string.report_item_failure))
            }
        }
    }
}
