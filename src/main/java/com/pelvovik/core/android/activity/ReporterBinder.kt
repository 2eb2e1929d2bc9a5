/*
 * Shows a source reporter as one text line of name, job role and company, and sets and reveals the
 * credibility rating bar.
 */
package com.pelvovik.core.android.activity

import android.view.View
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.util.joinNotNullOrBlank
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.view.SRRatingBar

internal object ReporterBinder : (Event.Details.Sources.Reporter, View) -> View {
    override fun invoke(reporter: Event.Details.Sources.Reporter, view: View): View {
        // With both names null this gives a single space.
        val fullName = StringBuilder().apply {
            append(reporter.firstName ?: "")
            append(' ')
            append(reporter.lastName ?: "")
        }.toString()
        val jobRole = reporter.jobRole ?: ""
        val companyName = reporter.companyName ?: ""
        // A missing credibility is shown as a rating of 1.
        val credibility = reporter.credibility ?: 1
        view.findViewById<TextView>(R.id.textView).text = listOf(fullName, jobRole, companyName).joinNotNullOrBlank(" - ")
        view.findViewById<SRRatingBar>(R.id.ratingBar).rating = credibility
        // The bar is made visible on every bind, whatever the rating.
        view.findViewById<SRRatingBar>(R.id.ratingBar).visibleOrGone(true)
        return view
    }
}
