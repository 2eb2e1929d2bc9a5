package com.pelvovik.core.android.activity

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.GenericListAdapter
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.util.base64ToByteArray
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.view.SwipeRevealLayout
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Bind the view for a particular item in conjunction with its data.
 *
 * Assign specific data to its text views, image views, etc.
 *
 * @property builder AddItemsActivity's Builder<Event.Details.MediaItem> whose onEdit callback
 *           handles clicks on the list item.
 */
internal class MediaItemBinder(private val builder: AddItemsActivity.Builder<Event.Details.MediaItem>) : (
        Event.Details.MediaItem,
        View,
        GenericListAdapter<Event.Details.MediaItem>,
        AddItemsActivity<Event.Details.MediaItem>
) -> View {

    /**
     * Views are recycled, so the three optional image views are hidden and the avatar is reset to
     * a blank icon on every bind; without this a row could show the previous item's picture or
     * icons.
     */
    override fun invoke(
        item: Event.Details.MediaItem,
        view: View,
        adapter: GenericListAdapter<Event.Details.MediaItem>,
        aia: AddItemsActivity<Event.Details.MediaItem>
    ): View {
        view.findViewById<TextView>(R.id.titleTextView).text = item.name
        view.findViewById<TextView>(R.id.subtitleTextView).setTextOrGone(item.description)
        // Media rows never show the map, icon or status images that this shared layout also holds.
        view.findViewById<ImageView>(R.id.mapImageView).visibleOrGone(false)
        view.findViewById<ImageView>(R.id.iconImageView).visibleOrGone(false)
        view.findViewById<ImageView>(R.id.statusImageView).visibleOrGone(false)
        view.findViewById<CircleImageView>(R.id.imageView)
            .setImageResource(R.drawable.ic_icon_blank)
        view.findViewById<View>(R.id.listItem).setOnClickListener {
            // When the list item is clicked, the builder's onEdit callback is called
            // with the media item and the activity.
            builder.onEdit(item, aia)
        }

        // any image at all?
        if (item.mediaType == Event.Details.MediaItem.Type.IMAGE) {
            // A URL takes precedence over inline base64 data; base64 is decoded only when url is
            // null, and if neither yields bytes the blank icon stays.
            item.url?.let {
                // Bind the image to the ImageView
                view.findViewById<CircleImageView>(R.id.imageView).glideBind(it)
            } ?: item.base64?.base64ToByteArray()?.let {
                // Bind the image to the ImageView
                view.findViewById<CircleImageView>(R.id.imageView).setImageBitmap(
                    BitmapFactory.decodeByteArray(
                        it,
                        0,
                        it.size
                    )
                )
            }
        } else if (item.mediaType == Event.Details.MediaItem.Type.AUDIO) {
            // Clearing the resource first makes sure no earlier image shows through if the audio
            // drawable cannot be loaded and icon is null.
            view.findViewById<CircleImageView>(R.id.imageView).setImageResource(0)
            val icon =
                ResourcesCompat.getDrawable(view.resources, R.drawable.icon_audio_media, null)
            // The drawable is tinted in place; it is loaded with a null theme, so the grey comes
            // from the color resource alone.
            icon?.setTint(
                ResourcesCompat.getColor(
                    view.resources,
                    R.color.sr_dark_grey,
                    null
                )
            )
            // Bind the image to the ImageView
            view.findViewById<CircleImageView>(R.id.imageView).setImageDrawable(icon)
        }

        // Swipe action: delete the item
        view.findViewById<TextView>(R.id.actionButton).text = aia.getString(R.string.delete_action)
        // The swipe action button is reused across rows, so its label, colour and listener are
        // reset on each bind.
        view.findViewById<TextView>(R.id.actionButton).setBackgroundResource(R.color.sr_red)
        view.findViewById<TextView>(R.id.actionButton).setOnClickListener {
            // Deletion goes through the activity, which keeps the list and its adapter in step.
            aia.deleteItem(item)
        }
        (if (view is SwipeRevealLayout) view else null)?.let {
            // Bind the SwipeRevealLayout to the GenericListAdapter's swipeHelper.
            adapter.swipeHelper.bind(it, adapter.items.indexOf(item).toString())
        }
        // The swipe state is keyed by the item's position string; indexOf returns -1 for an item
        // not in adapter.items, so all such rows would share the key "-1".
        return view
    }
}
