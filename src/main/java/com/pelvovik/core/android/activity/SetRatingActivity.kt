/*
 * Shows a single rating prompt whose texts, icon, scale and callbacks all come from a Builder
 * received through superBuilder. onCreate resolves each text (a resource id over plain text, then
 * a string-resource default), fills the header and info icon, and configures the rating bar. Any
 * change on the bar saves at once: finishSuccessfully hands the bar's value to doUponSave and then
 * finishes with OK. Back, whether the system action or the header button, runs doUponCancel before
 * the default back handling.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.view.SRRatingBar

class SetRatingActivity : BuiltActivity() {

    private lateinit var builder: Builder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_rating)
        appStatePolicy = SRBaseActivity.AppStatePolicy.ALLOW

        // The cast requires the activity to be started from this Builder; any other builder type
        // throws ClassCastException here.
        builder = superBuilder as Builder

        // Resource ids take precedence over plain texts
        builder.titleTextResId?.run { builder.titleText = getString(this) }
        // Each resolved string is written back into the builder, so the reads below see it instead
        // of the plain-text value.
        builder.fieldNameResId?.run { builder.fieldName = getString(this) }
        builder.infoTextResId?.run { builder.infoText = getString(this) }

        // Kept in a local because it is reused as the info dialog's title.
        val fieldName = builder.fieldName ?: getString(R.string.field_rating)

        findViewById<TextView>(R.id.titleText).text = builder.titleText ?: getString(R.string.label_set_rating)
        findViewById<TextView>(R.id.fieldName).text = fieldName

        // The info icon works only when infoText is non-null; with null text the elvis branch
        // hides the icon.
        builder.infoText?.let { infoText ->
            findViewById<ImageView>(R.id.fieldInfo).setOnClickListener {
                DialogActivity.OldBuilder()
                    .title(fieldName)
                    .message(infoText)
                    .noActions()
                    .startFrom(this)
            }
        } ?: run {
            findViewById<ImageView>(R.id.fieldInfo).visibility = View.GONE
        }

        findViewById<SRRatingBar>(R.id.ratingBar).setIconDrawableResId(builder.iconDrawableResId)
        findViewById<SRRatingBar>(R.id.ratingBar).setMaxRating(builder.maxRating)
        findViewById<SRRatingBar>(R.id.ratingBar).rating = builder.existingRating
        // There is no confirm step, so the Done button is hidden below and each change saves and
        // closes the screen.
        findViewById<SRRatingBar>(R.id.ratingBar).setOnChange {
            finishSuccessfully()
        }

        findViewById<Button>(R.id.doneButton).visibleOrGone(false)
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { onBackPressed() }
    }

    private fun finishSuccessfully() {
        // The value is read from the bar when the change fires, so doUponSave gets the newly
        // chosen rating, not existingRating.
        builder.doUponSave(findViewById<SRRatingBar>(R.id.ratingBar).rating)
        finishWithOK()
    }

    override fun onBackPressed() {
        // The header back button also lands here, so both paths report a cancel before the screen
        // closes.
        builder.doUponCancel()
        super.onBackPressed()
    }

    /**
     * Unset values fall back to a 0 rating on a 5-step scale with no-op callbacks.
     */
    class Builder(
        var titleText: String? = null,
        var titleTextResId: Int? = null,

        var fieldName: String? = null,
        var fieldNameResId: Int? = null,

        var infoText: String? = null,
        var infoTextResId: Int? = null,

        var existingRating: Int = 0,
        var maxRating: Int = 5,
        var iconDrawableResId: Int = R.drawable.icon_rating,

        var doUponSave: (Int) -> Unit = {},
        var doUponCancel: () -> Unit = {}
    ) : BuilderFor<SetRatingActivity>(SetRatingActivity::class.java) {

        fun titleText(text: String) = apply { titleText = text }
        fun titleText(resId: Int) = apply { titleTextResId = resId }

        fun fieldName(text: String) = apply { fieldName = text }
        fun fieldName(resId: Int) = apply { fieldNameResId = resId }

        // This accepts null, which clears a plain info text so the icon is hidden unless
        // infoTextResId is set.
        fun infoText(text: String?) = apply { infoText = text }
        fun infoText(resId: Int) = apply { infoTextResId = resId }

        fun existingRating(value: Int) = apply { existingRating = value }
        fun maxRating(setting: Int) = apply { maxRating = setting }

        fun doUponSave(block: (Int) -> Unit) = apply { doUponSave = block }
        fun doUponCancel(block: () -> Unit) = apply { doUponCancel = block }

    }

}
