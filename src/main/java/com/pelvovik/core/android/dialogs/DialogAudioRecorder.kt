/*
 * Hosts the activity's audio recorder fragment and keeps the save button enabled only while the
 * fragment holds a media item; saving passes that item to audioSaveCallback, then closes.
 */
package com.pelvovik.core.android.dialogs

import android.widget.Button
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.BuiltActivity
import com.pelvovik.core.android.fragment.AudioRecorderFragment
import com.pelvovik.core.android.model.entity.Event

class DialogAudioRecorder(dialogArtist: DialogArtist) : DialogBase(dialogArtist, R.layout.dialog_audio_recorder) {
	private val saveButton: Button = view.findViewById(R.id.saveButton)
	
	private lateinit var audioFragment: AudioRecorderFragment
	var audioSaveCallback: ((Event.Details.MediaItem?) -> Unit)? = null
	/**
	 * The cast throws unless the dialog's activity is a BuiltActivity, whose fragment manager the
	 * init block needs.
	 */
	val activity = context as BuiltActivity
	
	init {
		audioFragment = activity.supportFragmentManager.findFragmentById(R.id.audio_recorder_fragment) as AudioRecorderFragment
		val disposable = audioFragment.mediaItemChanged.subscribe { saveButton.isEnabled = audioFragment.mediaItem != null }
		
		// Closing removes the fragment and disposes the change subscription, which stops the
		// button-enabling updates.
		closeAction = {
			activity.supportFragmentManager.beginTransaction().remove(audioFragment).commit()
			disposable.dispose()
		}
		
		/// Buttons
		saveButton.isEnabled = audioFragment.mediaItem != null
		
		saveButton.setOnClickListener {
			audioSaveCallback?.invoke(audioFragment.mediaItem)
			close()
		}
	}
}
