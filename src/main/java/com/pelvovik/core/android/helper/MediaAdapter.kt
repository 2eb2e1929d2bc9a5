/*
 * Shows a list of media items as slots in a RecyclerView, with optional empty slots that act as
 * "add" buttons. The caller sets media, capacity, the two flags and the callbacks, then triggers a
 * refresh. getItemCount decides how many slots exist, onBindViewHolder passes each slot its item
 * or null, and MediaView.setItem sets up the cell's buttons, image and clicks.
 */
package com.pelvovik.core.android.helper

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.util.base64ToByteArray
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.load
import com.pelvovik.core.android.util.visibleOrGone
import kotlin.math.max
import kotlin.math.min

class MediaAdapter : RecyclerView.Adapter<MediaAdapter.MediaView>() {
    var media = listOf<Event.Details.MediaItem>()
    var capacity: Int = 0
    var isEditable: Boolean = false
    var isFixedImageSlot: Boolean = true // If false - one empty slot for adding is shown after the media, up to capacity
    var onDelete: ((item: Event.Details.MediaItem) -> Unit) = { }
    var onClick: ((item: Event.Details.MediaItem) -> Unit) = { }
    var onAdd: (() -> Unit) = { }

    override fun getItemCount(): Int {
        // Without a fixed slot: capacity 5 with 2 items gives min(5, 3) = 3 (one add slot), and 5
        // items gives 5 (no add slot). With a fixed slot: capacity 4 with 2 items gives 4 (two
        // empty slots), and 6 items gives 6.
        return if (!isFixedImageSlot)
            min(capacity, media.size + 1)
        else
            max(capacity, media.size)
    }

    override fun onBindViewHolder(mediaView: MediaView, position: Int) {
        // Positions past the end of media get null, which setItem treats as an empty add slot.
        mediaView.setItem(media.getOrNull(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaView {
        return MediaView(LayoutInflater.from(parent.context).inflate(R.layout.list_item_media, parent, false))
    }

    inner class MediaView(private val view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Every visibility and listener is set again on each bind because holders are reused
         * between positions.
         */
        fun setItem(mediaItem: Event.Details.MediaItem?) {
            // has content = item != creator button for adding more
            val hasContent = mediaItem != null
            val isImg = mediaItem?.mediaType == Event.Details.MediaItem.Type.IMAGE
            val isAudio = mediaItem?.mediaType == Event.Details.MediaItem.Type.AUDIO
            val isVideo = mediaItem?.mediaType == Event.Details.MediaItem.Type.VIDEO

            view.findViewById<ImageButton>(R.id.deleteButton).visibleOrGone(hasContent && isEditable)
            view.findViewById<ImageButton>(R.id.playButton).visibleOrGone(isAudio || isVideo)
            view.findViewById<ImageView>(R.id.mediaIconImageView).visibleOrGone(isImg)

            // Load the image from url or base64, or no image
            if (isImg) {
                // A url takes precedence over base64 data, which is only decoded when url is null.
                val mediaUrl = mediaItem?.url
                if (mediaUrl != null) {
                    view.findViewById<ImageView>(R.id.imageView).glideBind(mediaUrl)
                } else {
                    mediaItem?.base64?.base64ToByteArray()?.let { byteArray ->
                        view.findViewById<ImageView>(R.id.imageView).load(byteArray)
                    }
                }
            } else if (isEditable || isAudio || isVideo) {
                // This branch covers empty slots in editable mode and audio or video items. Empty
                // read-only slots are cleared below.
                view.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.placeholder_attach_media)
            } else {
                view.findViewById<ImageView>(R.id.imageView).setImageDrawable(null)
            }

            view.findViewById<ImageView>(R.id.imageView).setOnClickListener {
                // Tapping the image opens an existing item, or asks to add one on an empty slot.
                if (mediaItem != null) onClick.invoke(mediaItem) else onAdd.invoke()
            }
            view.findViewById<ImageButton>(R.id.deleteButton).setOnClickListener {
                if (mediaItem != null) onDelete(mediaItem)
            }
            view.findViewById<ImageButton>(R.id.playButton).setOnClickListener {
                if (mediaItem != null) onClick(mediaItem)
            }
        }
    }

    private fun roundUpToNearestThree(n: Int) = n + 2 - (n + 2) % 3
}
