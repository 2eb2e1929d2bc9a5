/*
 * Edits a single location within a patrol definition: assigning patrolLocation sets the title,
 * checkpoint switch, QR row and evidence row, and setTask fills in the evidence count. User
 * actions are reported through replaceable lambda properties that default to doing nothing. The
 * listeners in init read those properties at click time, so callers can set them at any point
 * after construction.
 */
package com.pelvovik.core.android.dialogs

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.PatrolDefinition
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.util.setTextOrNot
import com.pelvovik.core.android.util.visibleOrGone

class DialogPatrolLocation(dialogArtist: DialogArtist) : DialogBase(dialogArtist, R.layout.dialog_patrol_location) {

    var onScan = {}
    var onChange = { value: Boolean -> }
    var onEvidenceClicked = {}
    var onDeleteEvidence = {}
    var onQRDelete = {}
    var onDeletePoint = {}

    init {
        view.findViewById<LinearLayout>(R.id.qrCodeLayout).setOnClickListener { onScan() }
        // The listener also fires when the patrolLocation setter changes isChecked in code, so
        // onChange can run without the user touching the switch.
        view.findViewById<Switch>(R.id.checkpointCheckBox).setOnCheckedChangeListener { _, value ->
            view.findViewById<Switch>(R.id.checkpointCheckBox).isChecked = value
            onChange(value)
        }
        view.findViewById<LinearLayout>(R.id.evidenceLayout).setOnClickListener { onEvidenceClicked() }
        view.findViewById<ImageView>(R.id.discardPointButton).setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        view.findViewById<ImageView>(R.id.discardPointButton).setOnClickListener { onDeletePoint() }
    }

    var patrolLocation = PatrolDefinition.PatrolLocation()
        set(value) {
            field = value

            val isCheckPoint = value.point?.isCheckPoint == true
            val latchedValue = value.checkPointSequence
            // The first checkpoint stays a checkpoint
            val disabled = isCheckPoint && latchedValue == 1

            val title = when {
                // A checkpoint is titled with its sequence number, e.g. the checkpoint label
                // followed by ": 3"; any other location gets the waypoint label.
                isCheckPoint -> getString(R.string.patrol_definition_label_item_label_checkpoint) + ": " + latchedValue
                else -> getString(R.string.waypoint_label)
            }

            view.findViewById<TextView>(R.id.titleRowTextView).text = title
            view.findViewById<Switch>(R.id.checkpointCheckBox).isChecked = isCheckPoint

            if (disabled) {
                view.findViewById<Switch>(R.id.checkpointCheckBox).isEnabled = false
            }

            val qrCodeString = value.qrCode
            val qrText = when {
                // A missing or empty QR code is shown as system generated, and this case is
                // checked before userDefined.
                qrCodeString.isNullOrEmpty() -> getString(R.string.system_generated_title)
                value.userDefined -> getString(R.string.patrol_definition_label_qr_code_user)
                else -> getString(R.string.patrol_definition_label_qr_code_is_set)
            }

            view.findViewById<TextView>(R.id.qrTextView).setTextOrNot(qrText)
            // The QR row appears only for checkpoints other than the first one.
            view.findViewById<LinearLayout>(R.id.qrCodeLayout).visibleOrGone(!disabled && isCheckPoint)
            view.findViewById<ImageView>(R.id.qrCrossOrArrowIcon).setImageResource(if (qrCodeString.isNullOrEmpty()) R.drawable.icon_arrow_right else R.drawable.icon_close)
            // Reads the current patrolLocation at click time: with no QR code it starts a scan,
            // otherwise it asks for the code to be deleted.
            view.findViewById<ImageView>(R.id.qrCrossOrArrowIcon).setOnClickListener { if (patrolLocation.qrCode.isNullOrEmpty()) onScan() else onQRDelete() }
            view.findViewById<LinearLayout>(R.id.evidenceLayout).visibleOrGone(isCheckPoint)
        }

    fun setTask(task: TaskItem?) {
        // The count is 0 when the task or its evidence list is null, so the text then reads "0
        // items of evidence.".
        val count = task?.evidence?.size ?: 0
        val text = "$count items of evidence."
        view.findViewById<TextView>(R.id.evidenceTextView).setTextOrNot(text)
        view.findViewById<ImageView>(R.id.evidenceCrossOrArrowIcon).setImageResource(if (count <= 0) R.drawable.icon_arrow_right else R.drawable.icon_close)
        // The count is captured when setTask runs, so call setTask again after the evidence
        // changes to keep the icon and its action in step.
        view.findViewById<ImageView>(R.id.evidenceCrossOrArrowIcon).setOnClickListener { if (count <= 0) onEvidenceClicked() else onDeleteEvidence() }
    }
}
