/*
 * Shows a website source as a single text line, labelled by its company or a shortened URL, and
 * sets and reveals its credibility rating bar.
 */
package com.pelvovik.core.android.activity

import android.view.View
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.util.joinNotNullOrBlank
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.view.SRRatingBar

internal object WebsiteBinder : (Event.Details.Sources.Website, View) -> View {
    override fun invoke(website: Event.Details.Sources.Website, view: View): View {
        val url = website.url ?: ""
        var companyName = website.companyName
        // A blank company name counts as missing, so the URL label is used instead.
        if (companyName.isNullOrBlank()) {
            companyName = null
        }
        // A missing credibility is shown as a rating of 1.
        val credibility = website.credibility ?: 1
        // Without a company name, show the URL cut to 30 characters
        val label = companyName ?: run {
            // For example, a 45-character URL shows its first 30 characters plus "...", while a
            // 20-character one is shown whole.
            val length = if (url.length > 30) 30 else url.length
            url.substring(0, length) + (if (url.length > 30) "..." else "")
        }
        view.findViewById<TextView>(R.id.textView).text = listOf(label, url).joinNotNullOrBlank(" - ")
        view.findViewById<TextView>(R.id.textView).isSingleLine = true
        view.findViewById<SRRatingBar>(R.id.ratingBar).rating = credibility
        view.findViewById<SRRatingBar>(R.id.ratingBar).visibleOrGone(true)
        return view
    }
}
