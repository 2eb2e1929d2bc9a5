/*
 * Binds one task evidence item to its row of views. On construction it sets the icon, visibility
 * and enabled state and wires clicks for the evidence type. Checkbox and option types are edited
 * inline. The other types open a picker screen, wrapped in an optional confirmation dialog. Each
 * result becomes a completed copy of the evidence, stamped with contents, current time and the
 * user's location, and is passed to onEvidence. QR results come back through handleCode.
 */
package com.pelvovik.core.android.helper

import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.DialogActivity
import com.pelvovik.core.android.activity.EditItemActivity
import com.pelvovik.core.android.activity.PickAudioActivity
import com.pelvovik.core.android.activity.PickImageActivity
import com.pelvovik.core.android.activity.SignatureActivity
import com.pelvovik.core.android.activity.TaskActivity
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.service.LocationManager
import com.pelvovik.core.android.service.MediaManager
import com.pelvovik.core.android.util.JSONUtil
import com.pelvovik.core.android.util.encodeToBase64String
import com.pelvovik.core.android.util.visibleOrGone
import java.util.Date

/**
 * Reports changes only through onEvidence with copies, so the caller must store the new evidence
 * and rebind for the row to reflect it.
 */
class EvidenceHelper(
    val activity: TaskActivity,
    val evidence: TaskItem.Evidence,
    editable: Boolean,
    val checkFirst: Boolean,
    checkbox: ImageView?,
    button: ImageButton,
    imageView: ImageView?,
    iconImageView: ImageView?,
    view: View,
    taskId: String? = null,
    val confirmationMessageResId: Int? = null,
    val onEvidence: (TaskItem.Evidence) -> Unit
) {
    private val mediaManager: MediaManager = MediaManager.getInstance()
    private val locationManger: LocationManager = LocationManager.getInstance()

    /**
     * Sets completed, stamps the current time and the location manager's current point, and
     * replaces contents with the argument even when it is null.
     */
    private fun completedCopyWithContents(contents: String?): TaskItem.Evidence {
        return evidence.copy(
            completed = true, contents = contents, timestamp = Date(), userPoint = locationManger.myPoint
        )
    }

    private fun markCheckboxChecked() {
        onEvidence(completedCopyWithContents(null))
    }

    private fun markCheckboxUnChecked() {
        // Unchecking clears the timestamp and location but leaves contents as they were.
        onEvidence(evidence.copy(completed = false, timestamp = null, userPoint = null))
    }

    init {
        val type = evidence.type

        // A null completed flag counts as not completed.
        val completed = evidence.completed == true

        // update checkbox accordingly
        checkbox?.visibleOrGone(completed)

        // set image for button according to evidence type
        button.setImageResource(
            when (type) {
                TaskItem.Evidence.Type.CHECKBOX -> R.drawable.icon_tick
                TaskItem.Evidence.Type.NUMERIC -> R.drawable.icon_edit
                TaskItem.Evidence.Type.DESCRIPTION -> R.drawable.icon_edit
                TaskItem.Evidence.Type.IMAGE -> R.drawable.icon_image_media
                TaskItem.Evidence.Type.SIGNATURE -> R.drawable.icon_image_media
                TaskItem.Evidence.Type.AUDIO -> R.drawable.icon_audio_media
                TaskItem.Evidence.Type.VIDEO -> R.drawable.icon_video_media
                TaskItem.Evidence.Type.QRCODE -> R.drawable.ic_icon_scan_qr
                TaskItem.Evidence.Type.OPTION_SINGLE -> R.drawable.icon_edit
                TaskItem.Evidence.Type.OPTION_MULTIPLE -> R.drawable.icon_edit
                else -> R.drawable.icon_edit
            }
        )

        //hide click button
        if(type == TaskItem.Evidence.Type.CHECKBOX || type == TaskItem.Evidence.Type.OPTION_MULTIPLE || type == TaskItem.Evidence.Type.OPTION_SINGLE) {
            // These three types are edited through the row's own controls, so the action button
            // would have nothing to launch.
            button.visibleOrGone(false)
        }

        // show select/deselect image
        imageView?.setImageResource(
            if (completed) R.drawable.icon_checkbox_select else R.drawable.icon_checkbox_deselect
        )
        //set image icon size
        imageView?.let {
            // Only resizes when the view already has layout params; both sides use the same
            // dimension, so the checkbox image is square.
            it.layoutParams?.apply {
                width = activity.resources.getDimension(R.dimen.icon_size_30).toInt()
                height = activity.resources.getDimension(R.dimen.icon_size_30).toInt()
            }
        }

        // The toggle decides from completed as read at construction, so each click sends the
        // opposite of the state this helper was built with.
        if (type == TaskItem.Evidence.Type.CHECKBOX && editable) {
            // in the case of checkboxes, click on image or text ==> toggles box
            val toggle = {
                if (completed) {
                    markCheckboxUnChecked()
                } else {
                    markCheckboxChecked()
                }
            }
            imageView?.setOnClickListener { toggle() }
            view.setOnClickListener { toggle() }
        }


        //If type is of option single or multiple
        val optionAdapter = JSONUtil.getMoshi().adapter(TaskItem.Evidence.OptionEvidence::class.java)

        if(type == TaskItem.Evidence.Type.OPTION_SINGLE) {
            // Contents hold the options as JSON. Null contents, or a parse that yields null, give
            // an empty list, so no buttons are added.
            val evidence = evidence.contents?.let{ evidenceContents ->
                optionAdapter.fromJson(evidenceContents)
            } ?: TaskItem.Evidence.OptionEvidence(emptyList())

            evidence.options.forEach { option ->
                val radioButton = RadioButton(view.context)
                radioButton.text = option.title
                radioButton.isEnabled = editable
                radioButton.isChecked = option.selected == true

                // Reacts only to a button becoming checked; a button being unchecked emits
                // nothing.
                radioButton.setOnCheckedChangeListener { compoundButton, checked ->
                    if (checked) {
                        // Rebuilds the whole list by title. For options A, B, C with B picked,
                        // this gives A false, B true, C false. Options sharing B's title would all
                        // become selected.
                        val list = evidence.options.map {
                            TaskItem.Evidence.Option(it.title, it.title == option.title)
                        }

                        onEvidence(
                            completedCopyWithContents(optionAdapter.toJson(
                                TaskItem.Evidence.OptionEvidence(
                                    list
                                )
                            ))
                        )
                    }
                }
                view.findViewById<RadioGroup>(R.id.optionContainer).addView(radioButton)
            }
        }

        if(type == TaskItem.Evidence.Type.OPTION_MULTIPLE) {
            // Declared var so each checkbox change builds on the latest list rather than the
            // parsed original.
            var evidence = evidence.contents?.let{ evidenceContents ->
                optionAdapter.fromJson(evidenceContents)
            } ?: TaskItem.Evidence.OptionEvidence(emptyList())

            evidence.options.forEach { option ->
                val checkBox = CheckBox(view.context)
                checkBox.text = option.title
                checkBox.isEnabled = editable
                checkBox.isChecked = option.selected == true
                checkBox.setOnCheckedChangeListener { compoundButton, checked ->
                    val list = evidence.options.map {
                        // Only the clicked title changes. For A true, B false with B ticked, this
                        // gives A true, B true.
                        if (it.title == option.title)
                            TaskItem.Evidence.Option(it.title, checked)
                        else
                            it
                    }
                    evidence = TaskItem.Evidence.OptionEvidence(list)

                    onEvidence(
                        completedCopyWithContents(optionAdapter.toJson(
                            TaskItem.Evidence.OptionEvidence(
                                list
                            )
                        ))
                    )
                }

                // Checkboxes go into the same RadioGroup container as the single-choice buttons.
                view.findViewById<RadioGroup>(R.id.optionContainer).addView(checkBox)
            }
        }

        //hide image icon from views
        iconImageView?.visibleOrGone(false)

        // a QR code evidence without a required code stays usable even when not editable
        val scanWithoutCode = type == TaskItem.Evidence.Type.QRCODE && evidence.contents == null
        // For example, a read-only QR item with null contents stays enabled, while one with a
        // required code is disabled.
        val enabled = editable || scanWithoutCode
        view.isEnabled = enabled
        button.isEnabled = enabled
        // Checkboxes are skipped because their view click listener was set above, and setting it
        // here would replace the toggle.
        if (enabled && type != TaskItem.Evidence.Type.CHECKBOX) {
            val launch = {
                confirmIfNeededThen {
                    // Option types and VIDEO fall to the empty branch, so clicking them launches
                    // nothing.
                    when (type) {
                        TaskItem.Evidence.Type.NUMERIC -> pickNumberForEvidence()
                        TaskItem.Evidence.Type.DESCRIPTION -> pickDescriptionForEvidence()
                        TaskItem.Evidence.Type.IMAGE -> pickImageForEvidence()
                        TaskItem.Evidence.Type.SIGNATURE -> pickSignatureForEvidence()
                        TaskItem.Evidence.Type.AUDIO -> pickAudioForEvidence()
                        TaskItem.Evidence.Type.QRCODE -> scanCodeForEvidence()
                        else -> {}
                    }
                    // Runs right after the picker is started, not after it returns a result, and
                    // only when checkFirst is set.
                    if(taskId != null && checkFirst)
                        activity.resolveFormerSubtasks(taskId)
                }
            }

            view.setOnClickListener { launch() }
            button.setOnClickListener { launch() }
        }
    }

    internal fun scanCodeForEvidence() {
        activity.launchScannerForEvidenceHelper(this)
    }

    /**
     * Entry point for a scanned value. Null contents accept any code. Stored contents "X" accept
     * only "X". On a mismatch the activity shows an error and onEvidence is not called.
     */
    fun handleCode(code: String) {
        if (evidence.contents == null) {
            // There is no required Qr-code, just take the scanned one
            onEvidence(completedCopyWithContents(code))
        } else if (evidence.contents == code) {
            // There is a required Qr-code and the scanned one matches
            onEvidence(
                completedCopyWithContents(
                    evidence.contents
                )
            )
        } else {
            // There is a required Qr-code and the scanned one does NOT match
            activity.showSnackBar(activity.getString(R.string.task_evidence_qr_code_is_wrong))
        }
    }

    /**
     * Opens the camera with a square crop. The returned string is uploaded, and the URL it returns
     * becomes the evidence contents.
     */
    internal fun pickImageForEvidence() {
        val builder = PickImageActivity.Builder()
        builder.cropAsSquareNotRectangle = true
        builder.selectFromCameraNotGallery = true
        builder.outputString = {
            val url = mediaManager.getUrlAndUploadImage(it, MediaManager.Service.TASK)
            onEvidence(completedCopyWithContents(url))
        }
        builder.startFrom(activity)
    }

    internal fun pickSignatureForEvidence() {
        val builder = SignatureActivity.Builder()
        // Passes the previous signature contents to the signature screen.
        builder.image = evidence.contents
        // The bitmap is encoded to Base64 before upload, and the returned URL is stored.
        builder.outputBitmap = {
            val url = mediaManager.getUrlAndUploadImage(it.encodeToBase64String(), MediaManager.Service.TASK)
            onEvidence(completedCopyWithContents(url))
        }
        builder.startFrom(activity)
    }

    internal fun pickAudioForEvidence() {
        val builder = PickAudioActivity.Builder()
        builder.title = activity.getString(R.string.task_evidence_record_audio)
        // The existing recording URL is handed in; the new Base64 audio is uploaded and its URL
        // replaces it.
        builder.inputUrl = evidence.contents
        builder.outputBase64 = {
            val url = mediaManager.getUrlAndUploadAudio(it, MediaManager.Service.TASK)
            onEvidence(completedCopyWithContents(url))
        }
        builder.startFrom(activity)
    }

    internal fun pickDescriptionForEvidence() {
        // Missing contents open the editor with an empty string. The saved text is stored as is.
        val builder = EditItemActivity.forLongString(
            R.string.task_edit_evidence_description_label, evidence.contents ?: ""
        )
        builder.onSave = {
            onEvidence(completedCopyWithContents(it))
        }
        builder.startFrom(activity)
    }

    internal fun pickNumberForEvidence() {
        // Same flow as the description editor, using the number editor. The saved value is stored
        // as text in contents.
        val builder = EditItemActivity.forNumber(
            R.string.task_edit_evidence_numeric_label, evidence.contents ?: ""
        )
        builder.onSave = {
            onEvidence(completedCopyWithContents(it))
        }
        builder.startFrom(activity)
    }

    private fun confirmIfNeededThen(block: () -> Unit) {
        // Without checkFirst the block runs at once; otherwise it runs only if the user confirms
        // the dialog.
        if(!checkFirst) return block()

        val builder = DialogActivity.forConfirmingAction(block)
        // Falls back to the generic incomplete-item message when no resource id was passed in.
        val msg = confirmationMessageResId ?: R.string.task_evidence_label_label_something_incomplete
        builder.message = activity.getString(msg)
        builder.startFrom(activity)
    }
}
