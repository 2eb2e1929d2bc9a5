/*
 * Provides one generic edit screen whose behaviour comes entirely from the Builder it is launched
 * with. onCreate wires every widget in the shared layout. The builder's onCreate then shows only
 * the sections its item type needs and fills them with the item's values. Each change to a field,
 * picker or rating calls onEdit, which asks the builder to rebuild the item from the widgets. The
 * result decides whether the save button is enabled. Save runs the builder's beforeSave, which by
 * default closes the screen and hands the last valid item to onSave. The companion functions
 * create the configured builders for profiles, reporters, involved people, companies, websites,
 * plain or numeric text and recommendations.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.StaticData
import com.pelvovik.core.android.model.entity.Event.Details.Company
import com.pelvovik.core.android.model.entity.Event.Details.InvolvedPerson
import com.pelvovik.core.android.model.entity.Event.Details.Recommendation
import com.pelvovik.core.android.model.entity.Event.Details.Recommendation.Audience
import com.pelvovik.core.android.model.entity.Event.Details.Sources
import com.pelvovik.core.android.model.entity.Event.Details.Sources.Website
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.extensions.stringResource
import com.pelvovik.core.android.util.setMaxChars
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.trimCountAndDoAfterTextChanged
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.view.SRRatingBar

/**
 * Hosts the editor for any item type. All per-type behaviour comes from the builder read in
 * onCreate, so the activity keeps no copy of the item itself.
 */
class EditItemActivity : BuiltActivity() {
    /**
     * Assigned from superBuilder at the start of onCreate. Every listener and the onEdit helper
     * read it, so nothing may touch it before that assignment.
     */
    private lateinit var builder: Builder<*>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_item)
        appStatePolicy = AppStatePolicy.ALLOW

        // The cast throws ClassCastException if the activity was started with any other kind of
        // builder. The star projection lets one activity serve builders of every item type.
        builder = superBuilder as Builder<*>

        // setup title/labels
        findViewById<TextView>(R.id.navTextView).text = getString(builder.titleResId)
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        // Save does no checking of its own. It relies on invokeOnEdit having disabled this button
        // whenever the last rebuild returned null.
        findViewById<Button>(R.id.saveButton).setOnClickListener {
            builder.beforeSave(this)
        }
        findViewById<Button>(R.id.saveButton).text = getString(builder.doneTextId)

        // Opens a rating picker seeded with the bar's current rating. On save, the new value is
        // written back to the bar and the item is rebuilt, because the credibility-based builders
        // read the rating straight from the bar.
        findViewById<LinearLayout>(R.id.credibilityLayout).setOnClickListener {
            SetRatingActivity.Builder().also { sra ->
                sra.titleText = getString(R.string.label_select_credibility)
                sra.fieldNameResId = R.string.credibility_label
                sra.infoTextResId = R.string.credibility_description_label
                sra.existingRating = findViewById<SRRatingBar>(R.id.credibilityBar).rating
                sra.doUponSave = {
                    setCredibility(it)
                    onEdit()
                }
            }.startFrom(this)
        }

        findViewById<LinearLayout>(R.id.involvementTypeLayout).setOnClickListener {
            // Blank text counts as no selection, so listOfNotNull below yields an empty list and
            // the picker opens with nothing preselected.
            val chosen = findViewById<TextView>(R.id.involvementTypeTextView).text.let {
                if (it.isNullOrBlank()) null else it.toString()
            }
            // `this.chosen` is the picker's list of selections. The qualifier keeps it apart from
            // the local `chosen` string read above.
            PickItemActivity.WithChoices(StaticData.instance.involvements).apply {
                title = getString(R.string.picker_label_select_involvement)
                this.chosen = listOfNotNull(chosen)
                onSuccess = {
                    // update
                    findViewById<TextView>(R.id.involvementTypeTextView).setTextOrGone(this.chosen.first())
                    onEdit()
                }
            }.startFrom(this)
        }

        // Each text field updates its own character counter and rebuilds the item after every
        // change. Fields hidden by the builder still get listeners, but those listeners only fire
        // if their text changes.
        findViewById<EditText>(R.id.firstNameEditText).trimCountAndDoAfterTextChanged(
            findViewById(R.id.firstNameCharText),
        ) { onEdit() }
        findViewById<EditText>(R.id.lastNameEditText).trimCountAndDoAfterTextChanged(
            findViewById(R.id.lastNameCharText),
        ) { onEdit() }
        findViewById<EditText>(R.id.positionEditText).trimCountAndDoAfterTextChanged(
            findViewById(R.id.positionCharText),
        ) { onEdit() }
        findViewById<EditText>(R.id.urlEditText).trimCountAndDoAfterTextChanged(
            findViewById(R.id.urlCharText),
        ) { onEdit() }
        findViewById<EditText>(R.id.companyNameEditText).trimCountAndDoAfterTextChanged(
            findViewById(R.id.companyNameCharText),
        ) { onEdit() }

        // Offers every Audience value, labelled through its string resource. A chosen value goes
        // through the audience setter, which also updates the visible label.
        findViewById<LinearLayout>(R.id.audienceLayout).setOnClickListener {
            PickItemActivity.WithChoices(Audience.values().toList()).apply {
                title = getString(R.string.picker_label_select_audience)
                chosen = listOfNotNull(audience)
                adapter = { getString(it.stringResource()) }
                onSuccess = {
                    audience = chosen.first()
                    onEdit()
                }
            }.startFrom(this)
        }

        // The scan button is only made visible by the text builders created with qrCode set to
        // true.
        findViewById<ImageButton>(R.id.scanButton).setOnClickListener {
            barcodeLauncherHandler.launch(null)
        }

        // do rest of initialization
        with(builder) { onCreate(this@EditItemActivity) }
        // This listener is attached only after the builder has filled the long-text field. The
        // explicit onEdit call that follows therefore sets the save button's starting state for
        // every builder.
        findViewById<EditText>(R.id.longTextEditText).trimCountAndDoAfterTextChanged(
            findViewById(R.id.longTextCharText),
        ) { onEdit() }
        onEdit()
    }

    /**
     * Single entry point for recomputing the edited item. Every listener goes through here, and so
     * does the end of onCreate.
     */
    private fun onEdit() = with(builder) { invokeOnEdit(this@EditItemActivity) }

    /**
     * A null result is ignored through the safe calls. A successful scan replaces the long-text
     * content, and an error is shown as a snackbar with its localized message.
     */
    private val barcodeLauncherHandler = BarcodeScannerActivity.launcherAndHandler(this) {
        it?.onSuccess { onScanned(it) }
        it?.onError { showSnackBar(it.localizedMessage) }
    }

    /**
     * Overwrites whatever the user typed and then rebuilds the item, so the save button state
     * matches the scanned value.
     */
    private fun onScanned(code: String) {
        findViewById<EditText>(R.id.longTextEditText).setText(code)
        onEdit()
    }

    /**
     * Public so that builder lambdas, which run with this activity as receiver, can also set the
     * bar, as the reporter and website builders do with the item's credibility.
     */
    fun setCredibility(credibility: Int?) {
        findViewById<SRRatingBar>(R.id.credibilityBar).setRatingOrGone(credibility)
    }

    /**
     * The setter ignores null, so a null assignment keeps the previous audience and label. For
     * example, opening a recommendation whose audience is null leaves both empty until the user
     * picks one.
     */
    var audience: Audience? = null
        set(aud) {
            aud ?: return
            field = aud
            with(findViewById<TextView>(R.id.audienceTextView)) {
                setTextOrGone(getString(aud.stringResource()))
            }
        }

    /**
     * `item` starts as the value being edited. invokeOnEdit replaces it with each valid rebuild,
     * so at save time it holds the most recent valid state of the form.
     */
    class Builder<T>(var item: T) : BuilderFor<EditItemActivity>(EditItemActivity::class.java) {
        var titleResId = R.string.edit_item_default_label
        var onCreate: (EditItemActivity.() -> Unit) = { }
        /**
         * Returns the rebuilt item, or null when the form is not valid. The default always returns
         * null, so a builder that does not override it can never be saved.
         */
        var onEdit: (EditItemActivity.() -> T?) = { null }
        /**
         * Runs with the activity as receiver: it finishes the screen first and then passes the
         * current item to onSave.
         */
        var beforeSave: EditItemActivity.() -> Unit = {
            finish()
            onSave(item)
        }
        var onSave: ((T) -> Unit) = { DebugActivity.toast(it) }

        var doneTextId = R.string.done_action

        /**
         * If onEdit returns a value X, item becomes X and save is enabled. If it returns null,
         * item keeps its last valid value and save is disabled until the form is valid again.
         */
        fun invokeOnEdit(eia: EditItemActivity) {
            val edited = onEdit(eia)
            item = edited ?: item
            eia.findViewById<Button>(R.id.saveButton).isEnabled = edited != null
        }
    }

    companion object {

        /**
         * Edits only the names in the user's general section and keeps every other field of the
         * user through copy.
         */
        fun forProfile(it: User): Builder<User> = Builder(it).apply {
            titleResId = R.string.edit_name_label
            onCreate = {
                // show correct layouts
                findViewById<LinearLayout>(R.id.firstNameLayout).visibleOrGone(true)
                findViewById<LinearLayout>(R.id.lastNameLayout).visibleOrGone(true)

                // initialize data
                findViewById<EditText>(R.id.firstNameEditText).setText(item.general?.firstName)
                findViewById<EditText>(R.id.lastNameEditText).setText(item.general?.lastName)

                findViewById<EditText>(R.id.firstNameEditText).requestFocus()
            }
            onEdit = {
                val fn = findViewById<EditText>(R.id.firstNameEditText).text.toString()
                val ln = findViewById<EditText>(R.id.lastNameEditText).text.toString()

                when {
                    // Both names must contain a non-whitespace character. For example, first name
                    // "Ann" with last name "  " gives null, which disables save.
                    fn.isBlank() -> null
                    ln.isBlank() -> null
                    else -> {
                        // A profile with no general section gets one to hold the edited names.
                        item.copy(
                            general = (item.general ?: User.General()).copy(
                                firstName = fn, lastName = ln,
                            ),
                        )
                    }
                }
            }
        }

        /**
         * Builds a fresh Reporter from the visible fields and the rating bar. Whether it can be
         * saved depends only on that Reporter's isValid.
         */
        fun forReporter(it: Sources.Reporter): Builder<Sources.Reporter> = Builder(it).apply {
            titleResId = R.string.incident_report_label_edit_reporter
            onCreate = {
                // show correct layouts
                findViewById<LinearLayout>(R.id.credibilityLayout).visibleOrGone(true)
                findViewById<LinearLayout>(R.id.firstNameLayout).visibleOrGone(true)
                findViewById<LinearLayout>(R.id.lastNameLayout).visibleOrGone(true)
                findViewById<LinearLayout>(R.id.positionLayout).visibleOrGone(true)
                findViewById<LinearLayout>(R.id.companyNameLayout).visibleOrGone(true)

                // initialize data
                findViewById<EditText>(R.id.firstNameEditText).setText(item.firstName)
                findViewById<EditText>(R.id.lastNameEditText).setText(item.lastName)
                findViewById<EditText>(R.id.positionEditText).setText(item.jobRole)
                findViewById<EditText>(R.id.companyNameEditText).setText(item.companyName)
                setCredibility(item.credibility)

                findViewById<EditText>(R.id.firstNameEditText).requestFocus()
            }
            // Credibility is read from the bar, not from the item, so a rating set through the
            // picker is included here.
            onEdit = {
                val fn = findViewById<EditText>(R.id.firstNameEditText).text.toString()
                val ln = findViewById<EditText>(R.id.lastNameEditText).text.toString()
                val pos = findViewById<EditText>(R.id.positionEditText).text.toString()
                val cn = findViewById<EditText>(R.id.companyNameEditText).text.toString()
                val cred = findViewById<SRRatingBar>(R.id.credibilityBar).rating

                Sources.Reporter(
                    credibility = cred,
                    firstName = fn,
                    lastName = ln,
                    jobRole = pos,
                    companyName = cn,
                ).takeIf { it.isValid }
            }
        }

        /**
         * Shows the involvement picker and relabels the position and company hints for this item
         * type.
         */
        fun forInvolvedPerson(it: InvolvedPerson): Builder<InvolvedPerson> = Builder(it).apply {
            titleResId = R.string.incident_report_label_edit_involved_person
            onCreate = {
                // show correct layouts
                findViewById<LinearLayout>(R.id.involvementTypeLayout).visibleOrGone(true)
                findViewById<LinearLayout>(R.id.firstNameLayout).visibleOrGone(true)
                findViewById<LinearLayout>(R.id.lastNameLayout).visibleOrGone(true)
                findViewById<LinearLayout>(R.id.positionLayout).visibleOrGone(true)
                findViewById<LinearLayout>(R.id.companyNameLayout).visibleOrGone(true)

                // initialize data
                findViewById<EditText>(R.id.firstNameEditText).setText(item.firstName)
                findViewById<EditText>(R.id.lastNameEditText).setText(item.lastName)
                findViewById<EditText>(R.id.positionEditText).setText(item.jobRole)
                findViewById<EditText>(R.id.positionEditText).setHint(R.string.role_label)
                findViewById<EditText>(R.id.companyNameEditText).setText(item.companyName)
                findViewById<EditText>(R.id.companyNameEditText).setHint(R.string.company_name_title)
                with(findViewById<TextView>(R.id.involvementTypeTextView)) {
                    // The involvement picker also writes this TextView, and onEdit reads the value
                    // back from it.
                    setTextOrGone(item.involvement)
                }

                findViewById<EditText>(R.id.firstNameEditText).requestFocus()
            }
            // If no involvement was ever set, iType is the TextView's current text, and isValid
            // decides whether that can be saved.
            onEdit = {
                val fn = findViewById<EditText>(R.id.firstNameEditText).text.toString()
                val ln = findViewById<EditText>(R.id.lastNameEditText).text.toString()
                val pos = findViewById<EditText>(R.id.positionEditText).text.toString()
                val cn = findViewById<EditText>(R.id.companyNameEditText).text.toString()
                val iType = findViewById<TextView>(R.id.involvementTypeTextView).text.toString()

                InvolvedPerson(
                    firstName = fn,
                    lastName = ln,
                    jobRole = pos,
                    companyName = cn,
                    involvement = iType,
                ).takeIf { it.isValid }
            }
        }

        /**
         * Only the company name is edited. The result is a new Company holding just that name,
         * checked by isValid.
         */
        fun forCompany(it: Company): Builder<Company> = Builder(it).apply {
            titleResId = R.string.incident_report_label_edit_involved_company
            onCreate = {
                // show correct layouts
                findViewById<LinearLayout>(R.id.companyNameLayout).visibleOrGone(true)

                // initialize data
                findViewById<EditText>(R.id.companyNameEditText).setText(item.name)

                findViewById<EditText>(R.id.companyNameEditText).requestFocus()
            }
            onEdit = {
                val cn = findViewById<EditText>(R.id.companyNameEditText).text.toString()

                Company(
                    name = cn,
                ).takeIf { it.isValid }
            }
        }

        /**
         * Combines the credibility bar with the URL and company-name fields. The URL field gets
         * the initial focus.
         */
        fun forWebsite(it: Website): Builder<Website> = Builder(it).apply {
            titleResId = R.string.website_label
            onCreate = {
                // show correct layouts
                findViewById<LinearLayout>(R.id.credibilityLayout).visibleOrGone(true)
                findViewById<LinearLayout>(R.id.urlLayout).visibleOrGone(true)
                findViewById<LinearLayout>(R.id.companyNameLayout).visibleOrGone(true)

                // initialize data
                findViewById<EditText>(R.id.urlEditText).setText(item.url)
                findViewById<EditText>(R.id.companyNameEditText).setText(item.companyName)
                findViewById<EditText>(R.id.companyNameEditText).setHint(R.string.company_name_title)
                setCredibility(item.credibility)

                findViewById<EditText>(R.id.urlEditText).requestFocus()
            }
            // The rating is read at each rebuild, so changes made in the credibility picker are
            // picked up as well as typed text.
            onEdit = {
                val cred = findViewById<SRRatingBar>(R.id.credibilityBar).rating
                val url = findViewById<EditText>(R.id.urlEditText).text.toString()
                val cn = findViewById<EditText>(R.id.companyNameEditText).text.toString()

                Website(
                    credibility = cred,
                    url = url,
                    companyName = cn,
                ).takeIf { it.isValid }
            }
        }

        /**
         * Edits a single string in the long-text field with a character limit, an optional scan
         * button and numeric input. Any non-blank text counts as valid.
         */
        fun forNumber(
            resId: Int,
            it: String,
            max: Int = 250,
            hintResId: Int = R.string.hint_type_number,
            qrCode: Boolean = false,
        ) = Builder(it).apply {
            // The caller supplies the title resource, since the same editor serves several
            // different numeric fields.
            titleResId = resId
            onCreate = {
                // show correct layouts
                findViewById<ImageButton>(R.id.scanButton).visibleOrGone(qrCode)
                findViewById<LinearLayout>(R.id.longTextLayout).visibleOrGone(true)

                findViewById<EditText>(R.id.longTextEditText).setHint(hintResId)
                findViewById<EditText>(R.id.longTextEditText).setMaxChars(max)

                // initialize data
                findViewById<EditText>(R.id.longTextEditText).setText(item)
                findViewById<EditText>(R.id.longTextEditText).inputType = 12290 // signed decimal number

                findViewById<EditText>(R.id.longTextEditText).requestFocus()
            }
            // Only blank text is rejected, so for example " 12 " is returned unchanged,
            // surrounding spaces included.
            onEdit = {
                val detail = findViewById<EditText>(R.id.longTextEditText).text.toString()

                detail.takeIf { it.isNotBlank() }
            }
        }

        /**
         * Same as forNumber but keeps the field's default input type, so any text can be typed or
         * scanned.
         */
        fun forLongString(
            resId: Int,
            it: String,
            max: Int = 250,
            hintResId: Int = R.string.hint_type_detail,
            qrCode: Boolean = false,
        ) = Builder(it).apply {
            // The caller supplies the title resource for the field being edited.
            titleResId = resId
            onCreate = {
                // show correct layouts
                findViewById<ImageButton>(R.id.scanButton).visibleOrGone(qrCode)
                findViewById<LinearLayout>(R.id.longTextLayout).visibleOrGone(true)

                findViewById<EditText>(R.id.longTextEditText).setHint(hintResId)
                findViewById<EditText>(R.id.longTextEditText).setMaxChars(max)

                // initialize data
                findViewById<EditText>(R.id.longTextEditText).setText(item)

                findViewById<EditText>(R.id.longTextEditText).requestFocus()
            }
            // Returns the text exactly as typed whenever it has at least one non-whitespace
            // character.
            onEdit = {
                val detail = findViewById<EditText>(R.id.longTextEditText).text.toString()

                detail.takeIf { it.isNotBlank() }
            }
        }

        /**
         * Uses the audience picker together with the long-text field for the description.
         */
        fun forRecommendation(it: Recommendation): Builder<Recommendation> = Builder(it).apply {
            titleResId = R.string.recommendation_label
            onCreate = {
                // show correct layouts
                findViewById<LinearLayout>(R.id.audienceLayout).visibleOrGone(true)
                findViewById<LinearLayout>(R.id.longTextLayout).visibleOrGone(true)

                // initialize data
                audience = item.audience
                findViewById<EditText>(R.id.longTextEditText).setText(item.description)

                findViewById<EditText>(R.id.longTextEditText).requestFocus()
            }
            // `audience` is the activity's property, which the audience picker sets. It may still
            // be null here, and isValid decides whether that is acceptable.
            onEdit = {
                val detail = findViewById<EditText>(R.id.longTextEditText).text.toString()

                Recommendation(
                    audience = audience,
                    description = detail,
                ).takeIf { it.isValid }
            }
        }
    }
}
