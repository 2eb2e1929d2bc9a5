/*
 * Binds a reporter to a row view: fills its text view with the full name, job role and company,
 * shows its rating bar with the credibility, and returns the same view.
 */
package com.pelvovik.core.android.activity

import android.view.View
import android.widget.TextView

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.util.joinNotNullOrBlank
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.view.SRRatingBar

object ReporterView : (Event.Details.Sources.Reporter, View) -> View {

    override fun invoke(
        reporter: Event.Details.Sources.Reporter,
        view: View
    ): View =
        reporter.run {
            // A missing credibility is shown as a rating of 1.
            val rating: Int = credibility ?: 1
            // A missing first or last name becomes an empty string, so the name entry is never
            // null, but the role and company entries may be.
            val names: List<String?> =
                listOf(
                    "${firstName.orEmpty()} ${lastName.orEmpty()}",
                    jobRole,
                    companyName
                )

            with(view) {
                findViewById<TextView>(R.id.textView).text =
                    names.joinNotNullOrBlank(" - ")
                findViewById<SRRatingBar>(R.id.ratingBar).visibleOrGone(true)
                findViewById<SRRatingBar>(R.id.ratingBar).rating = rating
                view
            }
        }
}
