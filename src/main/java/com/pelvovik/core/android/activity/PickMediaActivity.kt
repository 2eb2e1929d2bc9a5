/*
 * Shows a swipeable list of media items handed in through a Builder, lets the user add more
 * through EventMediaActivity or delete them with the swipe action, and passes the kept list to the
 * builder's onSave callback. The full list lives in media, while the adapter gets only the image
 * and audio entries. setMedia is the single place that updates both and rechecks the add button
 * against a capacity limit chosen by RegionManager flags. onCreate must create the adapter before
 * the first setMedia call, because setMedia writes to it.
 */
package com.pelvovik.core.android.activity

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View

import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat

import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.GenericListAdapter
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.util.base64ToByteArray
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.view.SwipeRevealLayout

import kotlinx.android.synthetic.main.activity_pick_media.*
import kotlinx.android.synthetic.main.list_item_task_swipe.view.*

class PickMediaActivity: BuiltActivity() {

    private lateinit var builder: Builder
    private lateinit var mediaAdapter: GenericListAdapter<Event.Details.MediaItem>
    // Holds every item, including types other than image and audio; only the filtered copy reaches
    // the adapter and onSave.
    lateinit var media: List<Event.Details.MediaItem>

    private val regionManager = RegionManager.getInstance()

    class Builder(media: List<Event.Details.MediaItem>): BuilderFor<PickMediaActivity>(PickMediaActivity::class.java) {
        var media: List<Event.Details.MediaItem> = media
        var onSave: (List<Event.Details.MediaItem>) -> Unit = {}
        @StringRes var title: Int = R.string.add_media_label
    }

    // BuiltActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_media)
        // The cast assumes the activity was started from this Builder; any other builder type
        // throws ClassCastException here.
        builder = super.superBuilder as Builder

        setMediaSwipeAndMediaAdapter()

        // The first fill leaves out notifyDataSetChanged; later calls use the default notify =
        // true.
        setMedia(builder.media, notify = false)

        val activity = this

        addMediaButton.setOnClickListener {
            EventMediaActivity.Builder(null).apply {
                saveCallback = { media ->
                    media?.let {
                        // New items are appended to the current full list, so the existing order
                        // is kept; setMedia then refilters and rechecks capacity.
                        activity.setMedia(activity.media + it)
                    }
                }
                suggestTitle = false
                // Gets the unfiltered list, so the picker also sees items this screen hides.
                mediaList = activity.media
            }.startFrom(activity)
        }

        backButton.setOnClickListener { activity.onBackPressed() }
        navTextView.setText(builder.title)

        saveButton.setOnClickListener {
            // finish only schedules the close, so onSave still runs and receives only image and
            // audio items.
            activity.finish()
            builder.onSave(activity.media.filter { it.mediaType == Event.Details.MediaItem.Type.IMAGE || it.mediaType == Event.Details.MediaItem.Type.AUDIO })
        }
    }

    // private

    private fun setMediaSwipeAndMediaAdapter() {
        mediaAdapter = GenericListAdapter(this, emptyList<Event.Details.MediaItem>(), R.layout.list_item_task_swipe).apply {
            decorator = { item: Event.Details.MediaItem, view: View ->
                view.titleTextView.text = item.name
                view.subtitleTextView.setTextOrGone(item.description)
                view.mapImageView.visibleOrGone(false)
                view.iconImageView.visibleOrGone(false)
                view.statusImageView.visibleOrGone(false)

                view.imageView.setImageResource(R.drawable.ic_icon_blank)
                if (item.mediaType == Event.Details.MediaItem.Type.IMAGE) {
                    // A URL wins over base64; if both are null or decoding yields nothing, the
                    // blank placeholder set above stays.
                    item.url?.let { url ->
                        view.imageView.glideBind(url)
                    } ?: run {
                        item.base64?.base64ToByteArray()?.let {
                            view.imageView.setImageBitmap(BitmapFactory.decodeByteArray(it, 0, it.size))
                        }
                    }
                } else if (item.mediaType == Event.Details.MediaItem.Type.AUDIO) {
                    // Clears the blank placeholder before the tinted microphone drawable is set.
                    view.imageView.setImageResource(0)
                    val drawableMic = ResourcesCompat.getDrawable(resources, R.drawable.icon_audio_media, null)
                    drawableMic?.setTint(ResourcesCompat.getColor(resources, R.color.sr_dark_grey, null))
                    view.imageView.setImageDrawable(drawableMic)
                }

                view.actionButton.text = getString(R.string.delete_action)
                view.actionButton.setBackgroundResource(R.color.sr_red)

                // disables revealed listItem for clicking
                view.listItem.setOnClickListener { it.isClickable = false }

                view.actionButton.setOnClickListener {
                    deleteImage(item)
                }

                (view as? SwipeRevealLayout)?.let {
                    // The swipe state is keyed by the item's index in the full media list, as a
                    // string.
                    swipeHelper.bind(it, media.indexOf(item).toString()) }
            }
        }
        mediaListLayout.adapter = mediaAdapter
    }

    override fun onBackPressed() {
        finish()
    }

    private fun setMedia(items: List<Event.Details.MediaItem>, notify: Boolean = true) {
        media = items
        mediaAdapter.items = media.filter { it.mediaType == Event.Details.MediaItem.Type.IMAGE || it.mediaType == Event.Details.MediaItem.Type.AUDIO }
        if (notify) mediaAdapter.notifyDataSetChanged()

        // Counts only displayed image and audio items, e.g. with neither flag set the limit is 10,
        // so the tenth item disables the button.
        addMediaButton.isEnabled = mediaAdapter.count < getMaxMediaCapacity()
    }

    private fun deleteImage(item: Event.Details.MediaItem) {
        // The position is read before setMedia removes the item, since indexOf afterwards would
        // return -1.
        val position = mediaAdapter.items.indexOf(item).toString()
        setMedia(media - item)

        mediaAdapter.swipeHelper.closeLayout(position)
    }

    private fun getMaxMediaCapacity(): Int =
        when {
            regionManager.securityCompanyHasUltimateMedia() -> {
                100
            }
            regionManager.securityCompanyHasIncreasedMedia() -> {
                25
            }
            else -> {
                10
            }
        }
}
