/*
 * Shows one media item (image, audio or video) and plays audio and video through one player that
 * every instance of the fragment shares. The item is read back from the arguments, and
 * onViewCreated fills in the image or a type icon; the play button and seek bar are shown only for
 * non-images. A press pauses or resumes the shared player when it already holds this fragment's
 * item. Otherwise it loads this item on a background coroutine, which then swaps it in as the
 * shared player on the UI thread. While resumed and owning the player, the fragment refreshes its
 * button, seek bar and times from a timer, and onPause stops that timer.
 */
package com.pelvovik.core.android.fragment

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.util.base64ToByteArray
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.load
import com.pelvovik.core.android.util.visibleOrNot

import java.io.File
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MediaFragment() : Fragment() {

    // The item travels in the arguments, so a fragment that the framework recreates shows it again.
    constructor(media: Event.Details.MediaItem) : this() {
        arguments = Bundle().apply { putString(MEDIA, mediaAdapter.toJson(media)) }
    }

    /**
     * Lazy, so the arguments are read on first use; the double-bang throws if the fragment was
     * built without an item.
     */
    private val media by lazy { mediaAdapter.fromJson(requireArguments().getString(MEDIA)!!)!! }

    companion object {
        private const val MEDIA = "media"
        /**
         * A getter, so the adapter is fetched from the service on each use rather than kept.
         */
        private val mediaAdapter get() = PersistenceServices.getInstance().moshi.adapter(Event.Details.MediaItem::class.java)
        /**
         * Static, so there is one player and one loaded item across all fragments; playingMine
         * compares against mediaPlaying to decide which fragment owns the player.
         */
        private var mediaPlayer: MediaPlayer? = null
        private var mediaPlaying: Event.Details.MediaItem? = null
    }

    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    private var isImage = false
    private var isAudio = false
    private var isVideo = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_media, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isImage = (media.mediaType == Event.Details.MediaItem.Type.IMAGE)
        isAudio = (media.mediaType == Event.Details.MediaItem.Type.AUDIO)
        isVideo = (media.mediaType == Event.Details.MediaItem.Type.VIDEO)
        if (isImage) {
            // The URL is used only while logged in; otherwise the base64 data is decoded, and with
            // neither the image stays empty.
            if (media.url != null && PersistenceServices.getInstance().isLoggedIn) {
                requireView().findViewById<ImageView>(R.id.imageView).glideBind(media.url!!)
            } else {
                media.base64?.let { it.base64ToByteArray() }?.let {
                    requireView().findViewById<ImageView>(R.id.imageView).load(it)
                }
            }
        }
        if (isAudio) {
            requireView().findViewById<ImageView>(R.id.iconImageView)
                .setImageResource(R.drawable.icon_audio_media)
        }
        if (isVideo) {
            requireView().findViewById<ImageView>(R.id.iconImageView)
                .setImageResource(R.drawable.icon_video_media)
        }
        requireView().findViewById<ImageButton>(R.id.playStopButton).visibleOrNot(!isImage)
        requireView().findViewById<ImageButton>(R.id.playStopButton)
            .setOnClickListener { buttonClicked() }
        requireView().findViewById<SeekBar>(R.id.seekBar).visibleOrNot(!isImage)
        requireView().findViewById<SeekBar>(R.id.seekBar).isClickable = false
    }

    override fun onResume() {
        super.onResume()
        // Only the fragment whose item is loaded needs periodic refresh; others draw their
        // controls once in the idle state.
        if (playingMine()) {
            updateControlsOften()
        } else {
            updateControlsOnce()
        }
    }

    override fun onPause() {
        super.onPause()
        updateControlsNever()
    }

    private fun playingMine(): Boolean {
        // Uses equals, so a fragment holding an item equal to the loaded one also counts as its
        // owner.
        return media == mediaPlaying
    }

    private fun updateControlsNever() {
        // Does nothing when no timer was started.
        timerTask?.cancel()
        timer?.cancel()
    }

    // Refreshes the controls on the UI thread every 100 ms, in place of any earlier refresh
    private fun updateControlsOften() {
        updateControlsNever()
        val timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                activity?.runOnUiThread { updateControlsOnce() }
            }
        }
        timer.schedule(task, 0L, 100L)
        timerTask = task
        this.timer = timer
    }

    private fun updateControlsOnce() {
        // A tick posted just before onPause can still arrive, so a fragment that is no longer
        // resumed draws nothing.
        if (!isResumed) {
            return
        }
        val isPlaying = if (!playingMine()) {
            false
        } else {
            mediaPlayer?.isPlaying ?: false
        }
        val resStart = R.drawable.icon_play
        val resStop = R.drawable.icon_pause
        requireView().findViewById<ImageButton>(R.id.playStopButton)
            .setImageResource(if (isPlaying) resStop else resStart)
        if (playingMine()) {
            // If there is no player, only the button is set.
            val player = mediaPlayer ?: return
            val duration = player.duration
            val currentDuration = player.currentPosition
            requireView().findViewById<SeekBar>(R.id.seekBar).max = duration
            requireView().findViewById<SeekBar>(R.id.seekBar).progress = currentDuration
            requireView().findViewById<TextView>(R.id.durationTextView).text =
                minutesSecondsFromMillis(duration)
            // Shows the remaining time: a duration of 95000 and a position of 30000 leave 65000
            // ms, shown as "1:05".
            requireView().findViewById<TextView>(R.id.timeTextView).text =
                minutesSecondsFromMillis(duration - currentDuration)
        }
    }

    private fun minutesSecondsFromMillis(durationMillis: Int): String {
        // Integer division truncates, so 65999 ms gives 65 s, which is 1 minute and 5 seconds, and
        // the zero padding makes it "1:05".
        val durationSeconds = durationMillis / 1000
        val minutes = durationSeconds / 60
        val seconds = durationSeconds - minutes * 60
        return "$minutes:${if (seconds < 10) "0" else ""}$seconds"
    }

    private fun buttonClicked() {
        if (playingMine()) {
            val player = mediaPlayer ?: return
            // Resuming restarts the periodic refresh, and pausing redraws the button at once.
            if (player.isPlaying) {
                player.pause()
                updateControlsOnce()
            } else {
                player.start()
                updateControlsOften()
            }
        } else {
            // MediaPlayer.create prepares the source synchronously, so loading runs on the IO
            // dispatcher instead of the main thread.
            CoroutineScope(Dispatchers.IO).launch {
                launchMine()
            }
        }
    }

    /**
     * The new player is created on the IO dispatcher, from which this is called; the previous one is
     * stopped and released on the UI thread, where the controls read it, as the new one takes its
     * place, so two items never play together.
     */
    private fun launchMine() {
        // Uses the URL when present, otherwise a file written from the base64 value; with neither
        // there is nothing to play.
        val uri = media.url?.let { Uri.parse(it) } ?: media.base64?.let { base64 ->
            Uri.fromFile(File(context?.cacheDir ?: return, "media_playback").apply { writeBytes(base64.base64ToByteArray()) })
        } ?: return
        // Returns null when the source cannot be prepared, which is why the player is handled as
        // nullable below.
        val player = MediaPlayer.create(context, uri)
        // runOnUiThread returns Unit, so the elvis branch runs only when there is no activity, and
        // the new player is then released instead of installed.
        activity?.runOnUiThread {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = player
            mediaPlayer?.start()
            // From here on, any other fragment sees playingMine as false and shows the play icon.
            mediaPlaying = media
            updateControlsOften()
        } ?: player?.release()
    }
}
