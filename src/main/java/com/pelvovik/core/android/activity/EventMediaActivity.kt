/*
 * An activity for creating or editing one media item of an event, either an image or an audio
 * clip; it is started through its Builder and hands the result back through saveCallback. onCreate
 * copies the builder's inputs, wires up the title and description editors, the image preview and
 * the save button, and then passes the starting item to setMediaItem. setMediaItem shows the image
 * or audio section for that item and sets selectedIndex, and update() highlights the matching icon
 * in typeLayout and attaches the pickers. Each picker result is rebuilt with the title and
 * description currently on screen and goes back through setMediaItem.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.children

import com.pelvovik.core.android.R
import com.pelvovik.core.android.fragment.AudioRecorderFragment
import com.pelvovik.core.android.model.entity.Event.Details.MediaItem
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.util.base64ToByteArray
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.load
import com.pelvovik.core.android.util.markRequired
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.visibleOrNot

import de.hdodenhof.circleimageview.CircleImageView

class EventMediaActivity : BuiltActivity() {

    /**
     * Holds the screen's inputs: the item to edit or null, the existing items used to number
     * suggested titles, whether to suggest a title, and the callback that receives the final item
     * when Save is tapped.
     */
    class Builder(
        var mediaItem: MediaItem?
    ) : BuilderFor<EventMediaActivity>(EventMediaActivity::class.java) {
        var mediaList: List<MediaItem> = emptyList()
        var suggestTitle = false
        var saveCallback: ((MediaItem?) -> Unit)? = null
    }

    private lateinit var builder: Builder
    private var mediaItem: MediaItem? = null
    private var suggestTitle = false
    /**
     * Position among the ImageView children of typeLayout, where 0 is camera, 1 is gallery and 2
     * is audio; -1 means nothing is selected.
     */
    private var selectedIndex = -1
    private val regionManager = RegionManager.getInstance()
    private lateinit var audioFragment: AudioRecorderFragment
    private var mediaList = listOf<MediaItem>()

    /**
     * Set to false once the user saves a title in the editor, so later picker results keep that
     * typed title instead of generating one.
     */
    private var isDefaultTitle = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_media)

        builder = superBuilder as Builder
        audioFragment = supportFragmentManager.findFragmentById(R.id.audioShowFragment) as
            AudioRecorderFragment
        audioFragment.readOnly = true
        // When the item is cleared inside the read-only audio fragment, the whole screen returns
        // to its empty state.
        audioFragment.mediaItemChanged.subscribeUI {
            if (audioFragment.mediaItem == null) {
                selectedIndex = -1
                setMediaItem(null)
            }
        }

        mediaList = builder.mediaList

        findViewById<TextView>(R.id.textView).setText(R.string.add_media_action)

        val activity = this
        mediaItem = builder.mediaItem
        // A title is suggested only when the builder asks for it and the incoming item has no name
        // yet.
        suggestTitle = builder.suggestTitle && mediaItem?.name.isNullOrEmpty()
        setMediaItem(builder.mediaItem)

        findViewById<TextView>(R.id.titleFieldTextView).markRequired()
        findViewById<LinearLayout>(R.id.titleLayout).setOnClickListener {
            // Edits the title with a limit of 30 and changes the current item in place; the save
            // button is rechecked because it depends on the name.
            EditItemActivity.forLongString(R.string.title_label, mediaItem?.name ?: "", 30).apply {
                onSave = {
                    isDefaultTitle = false
                    mediaItem?.name = it
                    findViewById<TextView>(R.id.titleTextView).setTextOrGone(it)
                    updateSaveButton()
                }
                startFrom(activity)
            }
        }
        findViewById<LinearLayout>(R.id.descriptionLayout).setOnClickListener {
            EditItemActivity.forLongString(R.string.description_label, mediaItem?.description ?: "", 50).apply {
                onSave = {
                    mediaItem?.description = it
                    findViewById<TextView>(R.id.descriptionTextView).setTextOrGone(it)
                }
                startFrom(activity)
            }
        }

        findViewById<CircleImageView>(R.id.imageView).setOnClickListener {
            if (mediaItem?.mediaType == MediaItem.Type.IMAGE) {
                mediaItem?.let { seeImage(it) }
            }
        }

        findViewById<Button>(R.id.saveButton).setOnClickListener {
            // Passes the item as it currently stands, which is null if nothing was ever picked.
            builder.saveCallback?.invoke(mediaItem)
            finish()
        }

        findViewById<ImageButton>(R.id.backButtonView).setOnClickListener {
            onBackPressed()
        }
    }

    private fun setMediaItem(mediaItem: MediaItem?) {
        this.mediaItem = mediaItem
        updateSaveButton()
        findViewById<TextView>(R.id.titleTextView).setTextOrGone(mediaItem?.name)
        findViewById<TextView>(R.id.descriptionTextView).setTextOrGone(mediaItem?.description)
        if (mediaItem == null) {
            selectedIndex = -1
            findViewById<LinearLayout>(R.id.imageLayout).visibleOrGone(false)
            findViewById<LinearLayout>(R.id.audioLayout).visibleOrGone(false)

            runOnUiThread {
                update()
            }

        } else if (mediaItem.mediaType == MediaItem.Type.IMAGE) {
            // A camera choice (0) is kept as it is; any other image with no selection is marked as
            // gallery (1).
            if (selectedIndex == -1) {
                selectedIndex = 1
            }
            findViewById<LinearLayout>(R.id.imageLayout).visibleOrGone(true)
            findViewById<LinearLayout>(R.id.audioLayout).visibleOrGone(false)
            findViewById<ImageView>(R.id.imageCrossOrArrowIcon).visibleOrNot(false)

            // A remote url takes priority, and the base64 data is decoded only when there is no
            // url.
            mediaItem.url?.let {
                findViewById<CircleImageView>(R.id.imageView).glideBind(it)
            } ?: mediaItem.base64?.base64ToByteArray()?.let {
                findViewById<CircleImageView>(R.id.imageView).load(it)
            }

            runOnUiThread {
                update()
            }
        } else {
            // Every item that is not an image is treated as audio.
            selectedIndex = 2
            findViewById<LinearLayout>(R.id.imageLayout).visibleOrGone(false)
            findViewById<LinearLayout>(R.id.audioLayout).visibleOrGone(true)
            audioFragment.mediaItem = mediaItem
            runOnUiThread {
                update()
            }
        }
    }
    private fun update() {
        // Only ImageView children are counted, so other views in the layout do not shift the
        // indices. Tapping an icon selects it, opens the picker and refreshes the highlight right
        // away, before the picker returns.
        findViewById<LinearLayout>(R.id.typeLayout).children.filterIsInstance<ImageView>().forEachIndexed { index, it ->
            it.isSelected = index == selectedIndex
            it.setOnClickListener {
                selectedIndex = index
                if (index == 0) {
                    addImage(true)
                }
                if (index == 1) {
                    addImage(false)
                }
                if (index == 2) {
                    addAudio()
                }
                update()
            }
        }
    }

    private fun addImage(fromCamera:Boolean = false) {
        PickImageActivity.Builder().apply {
            selectFromCameraNotGallery = fromCamera
            cropAsSquareNotRectangle = true
            // For example, with title suggestion on, the default title still in place and two
            // images in mediaList, the new image is named "Image 3"; otherwise the title shown on
            // screen is kept.
            outputString = {
                val mediaItemImage =
                    MediaItem(MediaItem.Type.IMAGE, base64 = it)

                val name = findViewById<TextView>(R.id.titleTextView).text.toString()
                setMediaItem(mediaItemImage.copy(
                    name = if (suggestTitle && isDefaultTitle) "Image ${mediaList.count { value -> value.mediaType == MediaItem.Type.IMAGE } + 1}" else name,
                    description = findViewById<TextView>(R.id.descriptionTextView).text.toString()
                ))
            }
            startFrom(this@EventMediaActivity)
        }
    }

    private fun addAudio() {
        PickAudioActivity.Builder().apply {
            title = getString(R.string.task_evidence_record_audio)
            // An existing audio url is passed so the recorder can start from it; when the current
            // item is an image, null is passed instead.
            inputUrl = if (this@EventMediaActivity.mediaItem?.mediaType == MediaItem.Type.AUDIO) this@EventMediaActivity.mediaItem?.url else null
            maxDuration = getAudioMaxDuration()
            outputMediaItem = {
                val name = findViewById<TextView>(R.id.titleTextView).text.toString()
                setMediaItem(it?.copy(
                    name = if (suggestTitle && isDefaultTitle) "Audio ${mediaList.count { value -> value.mediaType == MediaItem.Type.AUDIO } + 1}" else name,
                    description = findViewById<TextView>(R.id.descriptionTextView).text.toString()
                ))
            }
            startFrom(this@EventMediaActivity)
        }
    }

    private fun getAudioMaxDuration(): Long {
        // The tiers are checked in order, so the first flag that holds decides the value, and
        // 30000 is used when neither flag holds.
        return if (regionManager.securityCompanyHasUltimateMedia()) {
            300000L
        } else if (regionManager.securityCompanyHasIncreasedMedia()) {
            120000L
        } else {
            30000L
        }
    }

    private fun seeImage(mediaItem: MediaItem) {
        // Passes both url and base64, so the full-size viewer has whichever source this item has.
        BiggerPhotoActivity.Builder(mediaItem.url, mediaItem.base64).startFrom(this)
    }

    private fun updateSaveButton() {
        // Save is enabled only when there is an item whose name is not empty; this runs after
        // every item change and every title edit.
        findViewById<Button>(R.id.saveButton).isEnabled =
            mediaItem?.name.isNullOrEmpty().not()
    }
}
