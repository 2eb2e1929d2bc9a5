package com.pelvovik.core.android.dialogs

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.PatrolDefinition
import com.pelvovik.core.android.util.visibleOrGone

/**
 * Offers a patrol definition to be patrolled: its name, picture, client, site and checkpoints, with
 * a message. The patroller accepts (positive) or declines (negative); in operator mode a single
 * assign button replaces both. Every action defaults to doing nothing, so buttons are always safe
 * to tap.
 */
class DialogPatrolRequest(dialogArtist: DialogArtist) : DialogBase(dialogArtist, R.layout.dialog_patrol_request) {

    private var negativeAction: (DialogPatrolRequest) -> Unit = {}
    private var positiveAction: (DialogPatrolRequest) -> Unit = {}
    private var assignAction: (DialogPatrolRequest) -> Unit = {}

    init {
        view.findViewById<Button>(R.id.declineButton).setOnClickListener { negativeAction(this) }
        view.findViewById<Button>(R.id.acceptButton).setOnClickListener { positiveAction(this) }
        view.findViewById<Button>(R.id.assignButton).setOnClickListener { assignAction(this) }
        // The assign button belongs to operator mode only, and the message to a set message.
        view.findViewById<Button>(R.id.assignButton).visibleOrGone(false)
        view.findViewById<TextView>(R.id.messageTextView).visibleOrGone(false)
    }

    /**
     * Fills the view from the definition; a null definition shows the bare patrol label with
     * unknown details.
     */
    fun setPatrol(patrolDefinition: PatrolDefinition?) {
        val name = patrolDefinition?.definitionName
        // A blank or missing definition name adds nothing, so the title shows no dangling dash.
        val title = if (!name.isNullOrBlank()) "- $name" else ""
        view.findViewById<TextView>(R.id.titleTextView).text = getString(R.string.patrol_label_label, title)

        glideBind(view.findViewById<ImageView>(R.id.patrolImageView), patrolDefinition?.imageUrl, R.drawable.placeholder_image)

        view.findViewById<TextView>(R.id.primaryTextView).text =
            patrolDefinition?.businessClient?.name ?: getString(R.string.unknown_label)
        view.findViewById<TextView>(R.id.secondaryTextView).text =
            if (patrolDefinition?.isMultiSite == true) getString(R.string.service_patrol_multisite)
            else patrolDefinition?.site?.infoOrNull() ?: getString(R.string.unknown_label)

        // The count is hidden when the definition does not give it.
        val checkpoints = patrolDefinition?.numCheckpoints
        view.findViewById<TextView>(R.id.checkpointsTextView).text =
            getString(R.string.checkpoints_and_count_label, checkpoints.toString())
        view.findViewById<TextView>(R.id.checkpointsTextView).visibleOrGone(checkpoints != null)
    }

    fun setMessage(message: String) {
        view.findViewById<TextView>(R.id.messageTextView).text = message
        view.findViewById<TextView>(R.id.messageTextView).visibleOrGone(message.isNotBlank())
    }

    /**
     * Operator mode shows only the assign button; false changes nothing.
     */
    fun setOperator(how: Boolean) {
        if (how) {
            view.findViewById<Button>(R.id.declineButton).visibleOrGone(false)
            view.findViewById<Button>(R.id.acceptButton).visibleOrGone(false)
            view.findViewById<Button>(R.id.assignButton).visibleOrGone(true)
        }
    }

    fun setNegativeAction(action: (DialogPatrolRequest) -> Unit) {
        negativeAction = action
    }

    fun setPositiveAction(action: (DialogPatrolRequest) -> Unit) {
        positiveAction = action
    }

    fun setAssignAction(action: (DialogPatrolRequest) -> Unit) {
        assignAction = action
    }
}
