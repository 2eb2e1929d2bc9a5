/*
 * Shows one patrol in a dialog: a title with an optional definition name, a status indicator and a
 * completion icon. The back and scan buttons forward their clicks to replaceable callbacks that
 * run with the dialog itself as receiver.
 */
package com.pelvovik.core.android.dialogs

import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Patrol
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.view.PatrolStatusIndicator

class DialogPatrol(dialogArtist: DialogArtist) : DialogBase(dialogArtist, R.layout.dialog_patrol) {
    val backButton: ImageButton = view.findViewById(R.id.backButton)
    val scanButton: ImageButton = view.findViewById(R.id.scanButton)

    /**
     * Receiver lambdas let a caller act on this dialog directly, for example by calling setPatrol,
     * without capturing it.
     */
    var backClicked: DialogPatrol.() -> Unit = {}
    var scanClicked: DialogPatrol.() -> Unit = {}

    init {
        view.findViewById<ImageButton>(R.id.backButton).setOnClickListener { backClicked() }
        view.findViewById<ImageButton>(R.id.scanButton).setOnClickListener { scanClicked() }
    }

    fun setPatrol(patrol: Patrol) {
        val patrolDefinitionTitle = patrol.patrolDefinition?.definitionName
        // A definitionName of "North" yields "- North", while null or blank yields an empty
        // string. That result is passed as the format argument of the patrol label.
        val title = if (!patrolDefinitionTitle.isNullOrBlank()) "- $patrolDefinitionTitle" else ""
        view.findViewById<TextView>(R.id.titleTextView).text =
            context.getString(R.string.patrol_label_label, title)

        view.findViewById<PatrolStatusIndicator>(R.id.patrolStatusIndicator).setPatrol(patrol)

        // The icon is visible only for resolved patrols, and its image follows
        // hasNotSkippedCheckpoints(): true gives the resolved icon, false the incomplete one. The
        // image is set even when the view is gone.
        val isCompleted = patrol.isResolved()
        val containesSkippedCheckpoints = patrol.hasNotSkippedCheckpoints()

        view.findViewById<ImageView>(R.id.patrolCompleteImageView).visibleOrGone(isCompleted)
        view.findViewById<ImageView>(R.id.patrolCompleteImageView).setImageResource(
            if (containesSkippedCheckpoints) R.drawable.icon_status_resolved else R.drawable.icon_status_incomplete
        )
    }
}
