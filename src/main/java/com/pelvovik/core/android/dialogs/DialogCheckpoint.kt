/*
 * Shows a checkpoint dialog that passes a patrol or a task item, with its code, to a status
 * indicator and then starts the indicator's animations in a deferred callback. Both button
 * listeners are attached once in the constructor but read the nullable action fields only when
 * clicked, so callers may assign actions after construction.
 */
package com.pelvovik.core.android.dialogs

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Patrol
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.view.PatrolStatusIndicator

class DialogCheckpoint(dialogArtist: DialogArtist) : DialogBase(dialogArtist, R.layout.dialog_checkpoint) {

    val patrolStatusIndicator = view.findViewById<PatrolStatusIndicator>(R.id.patrolStatusIndicator)

    /**
     * While this is null, the positive button does nothing when tapped. The same holds for the
     * negative action.
     */
    var positiveAction: ((dialog: DialogCheckpoint) -> Unit)? = null
    var negativeAction: ((dialog: DialogCheckpoint) -> Unit)? = null

    init {
        findImageButton(R.id.negativeButton).setOnClickListener { negativeAction?.invoke(this) }
        findImageButton(R.id.positiveButton).setOnClickListener { positiveAction?.invoke(this) }
    }

    fun setPatrolAndCode(patrol: Patrol, code: String) {
        patrolStatusIndicator.setPatrol(patrol, code)
        // Start the animations shortly after the indicator has been updated
        dialogArtist.activity.after(10) {
            patrolStatusIndicator.startAnimations()
        }
    }

    fun setTaskAndCode(task: TaskItem, code: String) {
        patrolStatusIndicator.setTaskItem(task, code)
        // Start the animations shortly after the indicator has been updated
        dialogArtist.activity.after(10) {
            patrolStatusIndicator.startAnimations()
        }
    }
}
