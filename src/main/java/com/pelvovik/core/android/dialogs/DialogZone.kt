/*
 * Shows a zone's name, its current risk's context, description and recommendation, and labels for
 * that risk's consequence, likelihood and rating. A zone without a current risk is displayed
 * through a default Risk, so the three text fields read "-". In that case the three labels come
 * from whatever resources the extension functions choose for that default.
 */
package com.pelvovik.core.android.dialogs

import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Risk
import com.pelvovik.core.android.model.entity.Zone
import com.pelvovik.core.android.model.extensions.consequenceStringResource
import com.pelvovik.core.android.model.extensions.likelihoodStringResource
import com.pelvovik.core.android.model.extensions.ratingStringResource

class DialogZone(dialogArtist: DialogArtist) : DialogBase(dialogArtist, R.layout.dialog_zone) {
    fun setZone(zone: Zone) {
        val currentRisk = zone.currentRisk ?: Risk()
        // An unnamed zone is titled with the generic label_zone string.
        view.findViewById<TextView>(R.id.titleTextView).text = zone.name ?: context.getString(R.string.label_zone)
        view.findViewById<TextView>(R.id.contextTextView).text = currentRisk.context ?: "-"
        view.findViewById<TextView>(R.id.descriptionTextView).text = currentRisk.description ?: "-"
        view.findViewById<TextView>(R.id.recommendationTextView).text = currentRisk.defaultRecommendation ?: "-"
        // Each rating field is a string resource id chosen by an extension on Risk and resolved to
        // text here.
        view.findViewById<TextView>(R.id.consequenceTextView).text = getString(currentRisk.consequenceStringResource())
        view.findViewById<TextView>(R.id.likelihoodTextView).text = getString(currentRisk.likelihoodStringResource())
        view.findViewById<TextView>(R.id.riskTextView).text = getString(currentRisk.ratingStringResource())
    }
}
