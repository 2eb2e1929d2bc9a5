/*
 * Builds one line of text for an involved person, joining the involvement and name with the job
 * role and company using a dash separator, and returns the given view.
 */
package com.pelvovik.core.android.activity

import android.view.View
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.util.joinNotNullOrBlank

internal object InvolvedPersonBinder : (Event.Details.InvolvedPerson, View) -> View {
    override fun invoke(involvedPerson: Event.Details.InvolvedPerson, view: View): View {
        // Job role and company name may be null; they are skipped when joining
        view.findViewById<TextView>(R.id.textView).text = listOf(
            StringBuilder().apply {
                // The first segment always holds ": ", so it is never blank and is kept even when
                // both names are missing.
                append(involvedPerson.involvement)
                append(": ")
                append(involvedPerson.firstName ?: "")
                append(" ")
                append(involvedPerson.lastName ?: "")
            }.toString(),
            involvedPerson.jobRole,
            involvedPerson.companyName
        ).joinNotNullOrBlank(" - ")

        return view
    }
}
