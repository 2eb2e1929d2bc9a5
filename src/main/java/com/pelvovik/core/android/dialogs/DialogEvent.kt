/*
 * Fills a dialog from an Event with a title, address, category, type, status text, marker icon,
 * credibility bar and thumbnail, then wires the main button to onClick. setEvent must run before
 * the button is pressed or launchEvent is called, because it sets the ID that launchEvent opens in
 * EventActivity. setMessage separately toggles an optional message area.
 */
package com.pelvovik.core.android.dialogs

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.EventActivity
import com.pelvovik.core.android.helper.Rater
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.visibleOrGone

/**
 * Displays a single event in a dialog.
 */
class DialogEvent(
        dialogArtist: DialogArtist
) : DialogBase(dialogArtist, R.layout.dialog_event) {

    /**
     * Set only at the end of setEvent, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var eventId: String

    /**
     * Set this, don't use [findButton] to attach onClicks.
     */
    var onClick: (DialogEvent) -> Unit = { launchEvent() }

    /**
     * Throws when general, locations or the ID is missing, or when the location list is empty.
     * Only the first location supplies the address and the region flag.
     */
    fun setEvent(event: Event) {
        val general = event.general ?: throw Exception("Cannot show event dialog without general.")
        val locations = event.locations ?: throw Exception("Event dialog has no locations.")
        val location = locations.firstOrNull() ?: throw Exception("Event dialog has no locations.")
        val isComplex = locations.size > 1
        val isNews = general.isNewsItem
        val isRegion = location.isRegion

        val normalResource = if (isNews) R.drawable.icon_news_single_location_marker
        else R.drawable.icon_incident_single_location_marker

        // Multiple locations take precedence over a region marker
        val iconResourceId = if (isComplex) {
            if (isNews) R.drawable.icon_news_1st_location_marker
            else R.drawable.icon_incident_1st_location_marker
        } else if (isRegion) {
            if (isNews) R.drawable.icon_news_area_location_marker
            else R.drawable.icon_incident_area_location_marker
        } else normalResource

        findTextView(R.id.titleTextView).setText(general.title)
        findTextView(R.id.addressTextView).setText(location.addressOrLatLng())
        findTextView(R.id.categoryTextView).setText(general.category)
        findTextView(R.id.typeTextView).setText(general.type)
        findTextView(R.id.statusTextView).setText(event.statusDateString())
        view.findViewById<ImageView>(R.id.iconImageView).setImageResource(iconResourceId)
        general.credibility.also { Rater.setCredibility(view.findViewById<View>(R.id.credibilityBar) as ViewGroup, it) }
        glideBind(view.findViewById<ImageView>(R.id.imageView), general.thumbnail, R.drawable.placeholder_image)

        // The ID is checked after the views are filled, so an event without an ID throws with its
        // details already shown but no button listener attached.
        eventId = general.id ?: throw Exception("Given an event with no ID.")

        findButton(R.id.button).setOnClickListener { onClick(this) }
    }

    fun launchEvent() {
        EventActivity.Builder(eventId).startFrom(dialogArtist.activity)
    }

    fun setMessage(message: String?) {
        findTextView(R.id.messageTextView).setText(message)
        // Views tagged messageOnly are gone for a null message, while an empty string still shows
        // them.
        view.childrenWithTag("messageOnly").visibleOrGone(message != null)
    }
}
