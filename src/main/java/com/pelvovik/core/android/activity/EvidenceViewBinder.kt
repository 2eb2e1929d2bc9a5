/*
 * Fills one evidence row view from a TaskItem.Evidence and returns the same view it was given.
 * Text fields are set first, then an EvidenceHelper is wired to the row's checkbox, button and
 * images, and the final visibility overrides run last. Both the description editor and the
 * helper's callback send the new evidence and the original one to
 * activity.taskManager.updateTaskEvidenceAsync, then call activity.updateUI to redraw.
 */
package com.pelvovik.core.android.activity

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.EvidenceHelper
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.visibleOrGone
import de.hdodenhof.circleimageview.CircleImageView

class EvidenceViewBinder(
    private val isCreation: Boolean,
    private val activity: TaskActivity,
    private val subtasksAllDone: Boolean
) : (TaskItem.Evidence, View) -> View {
    override fun invoke(evidence: TaskItem.Evidence, view: View): View {
        view.findViewById<TextView>(R.id.titleTextView).text = evidence.description
        // Long-press editing of the description is attached only during creation; otherwise the
        // title stays read-only.
        if (isCreation) {
            val titleTextView = view.findViewById<TextView>(R.id.titleTextView)
            titleTextView.setOnLongClickListener {
                EditItemActivity.forLongString(
                    resId = R.string.task_edit_evidence_description_label,
                    it = evidence.description ?: ""
                ).apply {
                    // The edited copy is passed first and the unchanged original evidence second.
                    onSave = { value ->
                        activity.taskManager.updateTaskEvidenceAsync(
                            activity.task,
                            evidence.copy(description = value),
                            evidence
                        )
                        activity.updateUI()
                    }
                    doneTextId = R.string.save_action
                }.startFrom(activity)
                // Returning true consumes the long click, so no ordinary click follows it.
                true
            }
        }
        view.findViewById<ImageButton>(R.id.button).visibleOrGone(true)
        view.findViewById<CircleImageView>(R.id.imageView).setImageResource(R.drawable.icon_evidence_placeholder)

        // Contents appears as the subtitle only for DESCRIPTION and NUMERIC types; every other
        // type hides it.
        if (evidence.type == TaskItem.Evidence.Type.DESCRIPTION || evidence.type == TaskItem.Evidence.Type.NUMERIC) {
            view.findViewById<TextView>(R.id.subtitleTextView)
                .setTextOrGone(evidence.contents)
        } else {
            view.findViewById<TextView>(R.id.subtitleTextView)
                .visibleOrGone(false)
        }

        // The helper is editable only while the task is in progress, and checkFirst is set
        // whenever any subtask is unfinished.
        EvidenceHelper(
            activity = activity,
            evidence = evidence,
            editable = activity.inProgress,
            checkFirst = !subtasksAllDone,
            checkbox = view.findViewById(R.id.statusImageView),
            button = view.findViewById(R.id.button),
            imageView = view.findViewById(R.id.imageView),
            iconImageView = view.findViewById(R.id.iconImageView),
            view = view,
            confirmationMessageResId = R.string.task_evidence_confirmation_label_label,
            onEvidence = { nuu ->
                activity.taskManager.updateTaskEvidenceAsync(
                    activity.task,
                    nuu,
                    evidence
                )
                activity.updateUI()
            }
        )
        // Runs after the helper is built, so the status image ends up hidden whatever its setup
        // did.
        view.findViewById<ImageView>(R.id.statusImageView).visibleOrGone(false)

        // Also after the helper, so showAction false hides the button that was made visible above.
        if (!activity.showAction) {
            view.findViewById<ImageButton>(R.id.button).visibleOrGone(false)
        }
        return view
    }
}
