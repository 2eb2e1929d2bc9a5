/*
 * Dialog showing one chosen address, or a placeholder, with a positive button whose callback
 * receives the dialog. setLocation shows the address in the choice colour and reveals the buttons,
 * while setPlaceholder shows the text in the placeholder colour and hides them.
 */
package com.pelvovik.core.android.dialogs

import android.widget.TextView
import androidx.core.content.ContextCompat
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Location
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.visibleOrGone

class DialogAddPerimeter(dialogArtist: DialogArtist) : DialogBase(dialogArtist, R.layout.dialog_add_perimeter) {
    private  val addressTextView: TextView
    var positiveAction : ((DialogAddPerimeter) -> Unit)? = null

    init {
        addressTextView = findTextView(R.id.addressTextView)

        // While positiveAction is still null, a click does nothing.
        findButton(R.id.positiveButton).setOnClickListener {v -> positiveAction?.invoke(this) }
    }

    /**
     * True picks the news marker icon, false the incident marker.
     */
    fun useIconsForNews(how: Boolean) {
        findImageView(R.id.imageView)
            .setImageResource(
                if (how)
                    R.drawable.icon_news_area_location_marker
                else
                    R.drawable.icon_incident_area_location_marker)
    }

    fun setLocation(location: Location) {
        findTextView(R.id.addressTextView)
            .text = location.addressOrLatLng()

        addressTextView.setTextColor(
            ContextCompat.getColor(context,R.color.location_choice_text))

        setButtonsVisible(true)
    }

    fun setPlaceholder(text: String) {
        findTextView(R.id.addressTextView).text = text

        addressTextView.setTextColor(
            ContextCompat.getColor(context,R.color.location_choice_placeholder))

        setButtonsVisible(false)
    }

    /**
     * Only views tagged whenButtons are toggled, and gone ones free their layout space.
     */
    private fun setButtonsVisible(how: Boolean) {
        view.childrenWithTag("whenButtons").visibleOrGone(how)
    }
}
