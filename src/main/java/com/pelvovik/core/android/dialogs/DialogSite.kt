package com.pelvovik.core.android.dialogs

import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Site

/**
 * Shows a site picked on the map: its id and name, client, security company, contact person and
 * whether an induction is required there.
 */
class DialogSite(dialogArtist: DialogArtist) : DialogBase(dialogArtist, R.layout.dialog_site) {
    fun setSite(site: Site) {
        // An unnamed site falls back to its id, and to "-" without either.
        view.findViewById<TextView>(R.id.titleTextView).text = site.displayInfo()
        // Missing fields show "-" so the rows never appear empty.
        view.findViewById<TextView>(R.id.businessClientTextView).text = site.businessClient?.name ?: "-"
        view.findViewById<TextView>(R.id.securityCompanyTextView).text = site.securityCompanyName ?: "-"
        view.findViewById<TextView>(R.id.contactTextView).text = site.contact?.displayName() ?: "-"
        view.findViewById<TextView>(R.id.inductionTextView).text = when (site.inductionRequired) {
            true -> getString(R.string.yes_action)
            false -> getString(R.string.no_action)
            null -> "-"
        }
    }
}
