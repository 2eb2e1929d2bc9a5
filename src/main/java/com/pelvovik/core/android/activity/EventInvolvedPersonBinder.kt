/*
 * Builds the text of one involved-person row and decides whether the row is kept: the row view is
 * returned to keep it, null to drop it.
 */
package com.pelvovik.core.android.activity

import android.view.View
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.util.joinNotNullOrBlank

internal object EventInvolvedPersonBinder : Function2<Event.Details.InvolvedPerson, View, View?> {
    override fun invoke(
        involvedPerson: Event.Details.InvolvedPerson,
        involvedPersonRowView: View
    ): View? {
        val involvement = involvedPerson.involvement
        // Always contains a space; for example, both names null give a lone space, which
        // isNotBlank below treats as no name.
        val name =
            "${involvedPerson.firstName.orEmpty()} ${involvedPerson.lastName.orEmpty()}"
        val position = involvedPerson.jobRole
        val company = involvedPerson.companyName

        // Nulls and blanks are dropped before joining, e.g. "Witness", "Ann Lee", null, "" gives
        // "Witness - Ann Lee".
        val text = listOf(involvement, name, position, company)
            .joinNotNullOrBlank(" - ")
        // The text is set even when the row is then dropped.
        involvedPersonRowView.findViewById<TextView>(R.id.textView).text = text

        // No row when name, position and company are all blank
        return when {
            // Involvement alone does not keep the row; null means no row.
            name.isNotBlank() || !position.isNullOrBlank() || !company.isNullOrBlank() -> involvedPersonRowView
            else -> null
        }
    }
}
