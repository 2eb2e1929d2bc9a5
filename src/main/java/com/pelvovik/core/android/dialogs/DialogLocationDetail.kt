/*
 * Fills a location-detail dialog from an event's first location. It picks a marker icon from three
 * facts: whether there are several locations, whether the first one is a region, and whether the
 * event is a news item. It then sets the title and address, and shows the full location list only
 * in the expanded state. setEvent registers itself as the expand/collapse action, so each toggle
 * redraws the same event using the current collapsed flag.
 */
package com.pelvovik.core.android.dialogs

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.LocationsInflater
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.util.visibleOrGone

class DialogLocationDetail(dialogArtist: DialogArtist) : DialogBase(dialogArtist, R.layout.dialog_location_detail) {
    var onClick: () -> Unit = {}

    /**
     * Throws a plain Exception when general or locations is null, or when the locations list is
     * empty. Nothing in the view changes before those checks pass.
     */
    fun setEvent(event: Event) {
        // Rebuild the content whenever the dialog is expanded or collapsed
        expandCollapseAction = { setEvent(event) }

        val eventGeneral = event.general ?: throw Exception("No general.")
        val eventLocations = event.locations ?: throw Exception("No locations.")

        // An empty list reaches this throw, so a caller must pass at least one location.
        val eventLocation = eventLocations.firstOrNull() ?: throw Exception("No location.")
        val moreThanOneEventLocation = eventLocations.size > 1
        val newsItem = eventGeneral.isNewsItem
        val eventLocationIsRegion = eventLocation.isRegion

        // Several locations outrank the region check. For example, two locations whose first is a
        // region still get the 1st-location marker, not the area marker.
        val imageResource = when {
            moreThanOneEventLocation ->
                if (newsItem) R.drawable.icon_news_1st_location_marker
                else R.drawable.icon_incident_1st_location_marker
            eventLocationIsRegion ->
                if (newsItem) R.drawable.icon_news_area_location_marker
                else R.drawable.icon_incident_area_location_marker
            else ->
                if (newsItem) R.drawable.icon_news_single_location_marker
                else R.drawable.icon_incident_single_location_marker
        }

        view.findViewById<TextView>(R.id.titleTextView).text =
                getString(if (eventLocationIsRegion) R.string.title_perimeter else R.string.label_location_point)
        view.findViewById<ImageView>(R.id.imageView).setImageResource(imageResource)
        view.findViewById<TextView>(R.id.addressTextView).text = eventLocation.addressOrLatLng()

        // A single-location event always shows the collapsed layout, even when collapsed is false,
        // and its expand button stays gone.
        val expanded = !collapsed && moreThanOneEventLocation
        view.findViewById<ImageView>(R.id.expandCollapseButton).visibleOrGone(moreThanOneEventLocation)
        view.findViewById<LinearLayout>(R.id.expandedLayout).visibleOrGone(expanded)
        view.findViewById<LinearLayout>(R.id.collapsedLayout).visibleOrGone(!expanded)

        // The listener is set again on every redraw, replacing the previous one, so onClick may be
        // swapped between calls.
        view.findViewById<LinearLayout>(R.id.collapsedLayout).setOnClickListener { onClick() }
        if (expanded) {
            // A fresh inflater is built on each expanded redraw. It is marked uncollapsed and
            // given the news or incident icon mode before inflate receives every location.
            LocationsInflater(view.findViewById(R.id.expandedLayout), dialogArtist.inflater).apply {
                collapsed = false
                useIconsFor(if (newsItem) LocationsInflater.Mode.NEWS else LocationsInflater.Mode.INCIDENT)
                inflate(eventLocations)
            }
        }
    }
}
