/*
 * Lets the user edit one Evidence item and return it to whoever launched the screen. The Builder
 * carries the starting evidence, whether checkbox types may be offered, and an onSave callback.
 * onCreate copies that evidence into the evidence field and wires each row to a child screen: a
 * type picker, a description editor, a QR scanner or an option list editor. Each child's callback
 * replaces evidence with a modified copy and calls updateUI, which redraws every row from the
 * current value. Save closes the screen and passes the final evidence to the builder's onSave.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.R.id
import com.pelvovik.core.android.R.layout
import com.pelvovik.core.android.R.string
import com.pelvovik.core.android.model.entity.TaskItem.Evidence
import com.pelvovik.core.android.model.entity.TaskItem.Evidence.Type.OPTION_MULTIPLE
import com.pelvovik.core.android.model.entity.TaskItem.Evidence.Type.OPTION_SINGLE
import com.pelvovik.core.android.model.entity.TaskItem.Evidence.Type.QRCODE
import com.pelvovik.core.android.model.extensions.stringResource
import com.pelvovik.core.android.util.JSONUtil
import com.pelvovik.core.android.util.markRequired
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.visibleOrGone

class EditEvidenceActivity : BuiltActivity() {
    class Builder(
        val evidence: Evidence,
        val hasCheckbox: Boolean = false,
    ) : BuilderFor<EditEvidenceActivity>(EditEvidenceActivity::class.java) {
        /**
         * Defaults to a debug toast, so a caller that does not assign onSave never receives the
         * edited evidence.
         */
        var onSave: ((Evidence) -> Unit) = {
            DebugActivity.toast(it)
        }
    }

    /**
     * Working copy of the evidence, assigned in onCreate before any click handler can read it.
     * Edits replace it with a copy instead of changing it in place.
     */
    lateinit var evidence: Evidence

    /**
     * A null result is ignored. On success the scanned text becomes the contents, and on error its
     * message is shown in a snackbar.
     */
    private val barcodeLauncherHandler = BarcodeScannerActivity.launcherAndHandler(this) { result ->
        result?.onSuccess(::onScanned)
        result?.onError { showSnackBar(it.localizedMessage) }
    }

    /**
     * The scanned code replaces whatever contents were there before.
     */
    private fun onScanned(code: String) {
        evidence = evidence.copy(contents = code)
        updateUI()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layout.activity_edit_evidence)

        findViewById<ImageButton>(id.backButton).setOnClickListener { onBackPressed() }
        appStatePolicy = SRBaseActivity.AppStatePolicy.ALLOW

        // Assumes the activity was started through Builder; any other launch fails this cast.
        val builder = superBuilder as Builder
        evidence = builder.evidence

        findViewById<LinearLayout>(id.typeLayout).setOnClickListener {
            // Which types can be picked depends on hasCheckbox.
            PickItemActivity.WithChoices(Evidence.enabledTypes(builder.hasCheckbox)).apply {
                title = getString(string.task_edit_evidence_type)
                adapter = { getString(it.stringResource()) }
                chosen = listOfNotNull(evidence.type)
                // Contents hold a raw code for QRCODE but option JSON for the option types, so
                // crossing between them clears the contents. For example, QRCODE with contents
                // "abc" switched to OPTION_SINGLE would otherwise reach Moshi as invalid JSON and
                // throw. Moving between OPTION_SINGLE and OPTION_MULTIPLE keeps the list. These
                // checks read the old type, so the type is assigned only afterwards.
                onSuccess = {
                    // Clears QR-code contents when switching from QR-code to an option type
                    if (evidence.type == QRCODE && chosen.first() in listOf(OPTION_MULTIPLE, OPTION_SINGLE))
                        evidence = evidence.copy(contents = "")

                    // Clears option contents when switching from an option type to QR-code
                    if (evidence.type == OPTION_MULTIPLE || evidence.type == OPTION_SINGLE) {
                        if (chosen.first() == QRCODE) {
                            evidence = evidence.copy(contents = "")
                        }
                    }

                    evidence = evidence.copy(type = chosen.first())
                    updateUI()
                }
            }.startFrom(this)
        }

        findViewById<LinearLayout>(id.descriptionLayout).setOnClickListener {
            EditItemActivity
                .forLongString(string.task_edit_evidence_description_label, evidence.description ?: "")
                .apply {
                    onSave = {
                        evidence = evidence.copy(description = it)
                        updateUI()
                    }
                }
                .startFrom(this)
        }

        findViewById<LinearLayout>(id.codeLayout).setOnClickListener {
            barcodeLauncherHandler.launch(getString(string.qr_code_title))
        }

        // finish() runs first, so the callback fires while the activity is already finishing, but
        // it still receives the current evidence.
        findViewById<Button>(id.saveButton).setOnClickListener {
            finish()
            builder.onSave(evidence)
        }

        findViewById<LinearLayout>(id.contentLayout).setOnClickListener { contentLayout ->
            val optionEvidenceAdapter = JSONUtil.getMoshi().adapter(Evidence.OptionEvidence::class.java)

            // Null or blank contents, or JSON that parses to null, start an empty option list.
            // Other contents that are not valid JSON make Moshi throw.
            val optionEvidence: Evidence.OptionEvidence =
                evidence.contents?.takeIf { it.isNotBlank() }?.let { optionEvidenceAdapter.fromJson(it) }
                    ?: Evidence.OptionEvidence(emptyList())

            EditListActivity
                .forOption(
                    list = optionEvidence.options,
                    title = if (evidence.type == OPTION_SINGLE) string.single_option_label else string.multiple_option_label,
                )
                .apply {
                    // The edited list is wrapped in OptionEvidence and stored back as JSON, which
                    // is the form the parse above reads.
                    onSave = {
                        evidence =
                            evidence.copy(contents = Evidence.OptionEvidence(list).let(optionEvidenceAdapter::toJson))
                        updateUI()
                    }
                }
                .startFrom(this)
        }
    }

    /**
     * onCreate never calls updateUI, so this call also draws the screen for the first time.
     */
    override fun onResume() {
        super.onResume()
        updateUI()
    }

    private fun updateUI() {
        evidence.run {
            fun isNotEmpty(str: String?):Boolean =  !str.isNullOrBlank()
            findViewById<TextView>(R.id.typeTextViewTitle).markRequired()
            findViewById<TextView>(R.id.typeTextView).setTextOrGone(type?.stringResource()?.let(::getString))

            findViewById<TextView>(R.id.descriptionTextViewTitle).markRequired()
            findViewById<TextView>(R.id.descriptionTextView).setTextOrGone(description)

            findViewById<TextView>(R.id.codeTextView).setTextOrGone(contents)
            findViewById<LinearLayout>(R.id.codeLayout).visibleOrGone(type == QRCODE)
            findViewById<LinearLayout>(R.id.contentLayout).visibleOrGone(type == OPTION_MULTIPLE || type == OPTION_SINGLE)
            // Save needs a type and a non-blank description. QRCODE and both option types also
            // need non-blank contents. For example, type QRCODE, description "Door" and contents
            // "" leaves Save disabled, while any other type needs only the type and description.
            findViewById<Button>(R.id.saveButton).isEnabled =
                type != null && isNotEmpty(description)
                        && if (!isNotEmpty(this.contents) && type == QRCODE) false else true
                        && if (!isNotEmpty(this.contents) && (type == OPTION_MULTIPLE || type == OPTION_SINGLE)) false else true

        }
    }
}
