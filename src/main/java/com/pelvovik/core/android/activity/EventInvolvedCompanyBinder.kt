/*
 * Fills the single text view of a company row with the company's name, for the list of companies
 * in an event's details.
 */
package com.pelvovik.core.android.activity

import android.view.View
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Event

/**
 * Binds one company to its row view. The row is always returned, so a company with no name still
 * shows a row.
 */
internal object EventInvolvedCompanyBinder : Function2<Event.Details.Company, View, View?> {
    /**
     * The return type allows null, like the person binder's, but this one never returns it.
     */
    override fun invoke(
        company: Event.Details.Company,
        companyRowView: View
    ): View? {
        // A null name shows "-" rather than an empty line.
        val name = company.name ?: "-"
        companyRowView.findViewById<TextView>(R.id.textView).text = name
        return companyRowView
    }
}
