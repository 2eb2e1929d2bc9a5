/*
 * Hosts an audio recorder fragment, seeds it with an audio item built from the Builder's URL or
 * base64 input, and returns the result through the Builder's callbacks. The fragment's change
 * stream drives updateUI, which caches the current base64 and enables the confirm button only when
 * there is one. Confirm and back both release the fragment's media and finish, but only confirm
 * calls the output callbacks.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.fragment.AudioRecorderFragment
import com.pelvovik.core.android.model.entity.Event

class PickAudioActivity : BuiltActivity() {

    private var base64: String? = null
    private lateinit var audioFragment: AudioRecorderFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_audio)

        findViewById<ImageButton>(R.id.backButton).setOnClickListener { onBackPressed() }
        findViewById<Button>(R.id.button).setOnClickListener { finishSuccessfully() }

        // superBuilder is cast to this class's Builder, so a builder of any other type makes this
        // throw ClassCastException.
        val builder = superBuilder as Builder

        findViewById<TextView>(R.id.navTextView).text = builder.title ?: getString(R.string.audio_label)

        val item = Event.Details.MediaItem(Event.Details.MediaItem.Type.AUDIO, null, null, builder.inputUrl, builder.inputBase64)

        // get audio fragment
        audioFragment = supportFragmentManager.findFragmentById(R.id.audioFragment) as AudioRecorderFragment
        // Observe its changes
        audioFragment.mediaItemChanged.subscribeUI { updateUI() }.untilDestroy()

        audioFragment.readOnly = builder.readOnly
        // Without a maxDuration the fragment keeps whatever limit it already has.
        builder.maxDuration?.let { audioFragment.maxDuration = it }
        audioFragment.mediaItem = item
        // Called once directly so the button matches the seeded item, for example disabled when
        // inputBase64 is null.
        updateUI()
    }

    private fun updateUI() {
        base64 = audioFragment.mediaItem?.base64
        // Update view
        findViewById<Button>(R.id.button).isEnabled = (base64 != null)
    }

    private fun finishSuccessfully() {
        audioFragment.releaseMedia()
        finish()
        // outputBase64 gets the value cached by the last updateUI and is skipped when that was
        // null; outputMediaItem, if set, gets the fragment's item, which may be null.
        base64?.let { (superBuilder as Builder).outputBase64(it) }
        (superBuilder as Builder).outputMediaItem?.invoke(audioFragment.mediaItem)
    }

    /**
     * Leaving this way calls neither output callback.
     */
    override fun onBackPressed() {
        audioFragment.releaseMedia()
        finish()
    }

    class Builder : BuilderFor<PickAudioActivity>(PickAudioActivity::class.java) {
        var inputUrl: String? = null
        var inputBase64: String? = null
        var maxDuration: Long? = null
        var outputBase64: (String) -> Unit = {}
        var outputMediaItem: ((Event.Details.MediaItem?) -> Unit)? = null
        var title: String? = null
        var readOnly: Boolean = false
    }
}
