/*
 * Fills one event row of an add-items list from the event's general section, its first location
 * and its media, then wires the row's taps. The row shows the title, category, status text and
 * address, with a news or incident icon. Edit access comes from the event's own check against the
 * current app and user. Tapping the row goes to the builder's edit callback, and tapping the map
 * icon goes to the application's map view.
 */
package com.pelvovik.core.android.activity

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.GenericListAdapter
import com.pelvovik.core.android.helper.Rater
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.entity.Location
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.util.base64ToByteArray
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.load
import com.pelvovik.core.android.util.visibleOrGone

internal class FollowUpEventItemBinder(
    private val builder: AddItemsActivity.Builder<Event>
) : (Event, View, GenericListAdapter<Event>, AddItemsActivity<Event>) -> View {

    override fun invoke(
        item: Event,
        itemView: View,
        adapter: GenericListAdapter<Event>,
        aia: AddItemsActivity<Event>
    ): View {
        // The general section supplies the credibility, thumbnail, type and title, so an event
        // without one makes binding throw to the caller instead of showing a partial row.
        val general = item.general ?: throw Exception("Cannot show event item without general.")

        // Events without locations show a placeholder address
        val locations = item.locations?.takeUnless { it.isEmpty() }
            ?: listOf(Location(aia.getString(R.string.address_fallback)))
        val location = locations.firstOrNull() ?: throw Exception("Event item has no locations.")
        val isNewsItem = general.isNewsItem
        val allowEdit = item.canEditWith(BaseApplication.instance.app, PersistenceServices.getInstance().user)
        // The enabled state and the visibility both follow the same flag, so a user who may not
        // edit neither sees nor can tap the edit icon.
        itemView.findViewById<ImageView>(R.id.editImageView).isEnabled = allowEdit
        itemView.findViewById<ImageView>(R.id.editImageView).visibleOrGone(allowEdit)

        Rater.setCredibility(itemView.findViewById<View>(R.id.credibilityBar) as ViewGroup, general.credibility)

        val thumbnail = item.general?.thumbnail
        // A null thumbnail is passed through so the placeholder drawable is shown, and the block
        // below may then replace it.
        itemView.findViewById<ImageView>(R.id.thumbnailImageView).glideBind(thumbnail, null, R.drawable.placeholder_image)
        // Without a thumbnail, logged-out users see the first embedded image instead
        if (thumbnail == null && !PersistenceServices.getInstance().isLoggedIn) {
            // Only the first media entry is examined. If it is not of type IMAGE, the placeholder
            // stays, even when a later entry is an image.
            val firstImage = item.details?.media?.firstOrNull()?.takeIf { it.mediaType == Event.Details.MediaItem.Type.IMAGE }
            firstImage?.base64?.base64ToByteArray()?.let { itemView.findViewById<ImageView>(R.id.thumbnailImageView).load(it) }
        }

        // News items get the news icon, and every other event gets the incident icon.
        itemView.findViewById<ImageView>(R.id.mediaIconImageView).setImageResource(if (isNewsItem) R.drawable.icon_news else R.drawable.ic_icon_incident)
        itemView.findViewById<TextView>(R.id.categoryTextView).text = general.type
        itemView.findViewById<TextView>(R.id.titleTextView).text = general.title
        itemView.findViewById<TextView>(R.id.statusTextView).text = item.statusDateString()
        // When the event has no stored locations, this shows the fallback address string chosen
        // above.
        itemView.findViewById<TextView>(R.id.addressTextView).text = location.addressOrLatLng()

        itemView.findViewById<ImageView>(R.id.mapImageView).setOnClickListener {
            BaseApplication.instance.showItemOnMap(item)
        }

        // A tap anywhere in the row container passes this event and activity to the builder's edit
        // callback.
        itemView.findViewById<LinearLayout>(R.id.container).setOnClickListener {
            builder.onEdit(item, aia)
        }
        return itemView
    }

}
