/*
 * Writes an involved company's name into the view's text field, showing empty text when the name
 * is null, and returns that same view.
 */
package com.pelvovik.core.android.activity

import android.view.View
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Event

internal object InvolvedCompanyBinder : (Event.Details.Company, View) -> View {
    override fun invoke(involvedCompany: Event.Details.Company, view: View): View {
        view.findViewById<TextView>(R.id.textView).text = involvedCompany.name ?: ""
        return view
    }
}
