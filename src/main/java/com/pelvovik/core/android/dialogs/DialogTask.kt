/*
 * Shows one task in a dialog and hands button presses to callback properties that callers can
 * replace, each receiving the dialog itself. Assigning taskItem fills the title, subtitle, image
 * and status icon, and the init block wires the details, scan and resolve/start buttons to the
 * callbacks. showProgressBar and showScanIcon read the current taskItem through TaskManager to
 * choose which tagged view groups, scan icon and divider appear, so taskItem should be assigned
 * before them. setEvidenceHelper attaches an EvidenceHelper to the shortcut button and passes any
 * non-null result of TaskManager.handleEvidence to updateUI.
 */
package com.pelvovik.core.android.dialogs

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.TaskActivity
import com.pelvovik.core.android.helper.EvidenceHelper
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.extensions.secondarySummaryText
import com.pelvovik.core.android.model.extensions.statusImageResource
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.view.PatrolStatusIndicator

import de.hdodenhof.circleimageview.CircleImageView

class DialogTask constructor(
    dialogArtist: DialogArtist
) : DialogBase(dialogArtist, R.layout.dialog_task) {
    /**
     * Only runs after showScanButtonForSubtask points the details button at it.
     */
    var buttonActionScan: (DialogTask) -> Unit = { _ -> }
    var buttonActionDetails: (DialogTask) -> Unit = { _ -> }
    var scanClicked: (DialogTask) -> Unit = { _ -> }
    /**
     * Receives the string returned by handleEvidence in setEvidenceHelper.
     */
    var updateUI: (String) -> Unit = { _ -> }
    var buttonActionResolveOrStart: (DialogTask) -> Unit = { _ -> }

    /**
     * The initial TaskItem() does not run the setter, so the views keep their layout content until
     * the first assignment.
     */
    var taskItem = TaskItem()
        set(value) {
            field = value
            view.findViewById<TextView>(R.id.titleRowTextView).text = value.name
            view.findViewById<View>(R.id.taskListItem).findViewById<TextView>(R.id.titleTextView).text =
                value.name
            view.findViewById<View>(R.id.taskListItem).findViewById<TextView>(R.id.subtitleTextView)
                .setTextOrGone(value.secondarySummaryText(context))
            view.findViewById<View>(R.id.taskListItem).findViewById<CircleImageView?>(R.id.imageView)
                .glideBind(value.descriptionImageUrl, placeholder = R.drawable.ic_icon_blank)
            view.findViewById<View>(R.id.taskListItem).findViewById<ImageView>(R.id.statusImageView)
                .setImageResource(value.statusImageResource())
        }

    internal val taskManager: TaskManager = TaskManager.getInstance()

    init {
        // Listeners read the callback properties at click time, so callbacks assigned after
        // construction still take effect.
        view.findViewById<Button>(R.id.detailsButton).setOnClickListener { buttonActionDetails(this@DialogTask) }
        view.findViewById<ImageButton>(R.id.scanIcon).setOnClickListener { scanClicked(this@DialogTask) }
        view.findViewById<Button>(R.id.resolveOrStartButton).setOnClickListener {
            buttonActionResolveOrStart(
                this@DialogTask
            )
        }
    }

    fun showStatus(how: Boolean) {
        view.findViewById<ImageView?>(R.id.statusImageView).visibleOrGone(how)
    }

    fun showProgressBar(how: Boolean) {
        // Passing false does nothing; nothing is hidden, and views keep whatever visibility they
        // had.
        if (how) {
            // Uses getAllSubtasks here, while showScanIcon uses childrenOf for its
            // unresolved-children check.
            val hasChildren = taskManager.getAllSubtasks(taskItem).isNotEmpty()
            if (hasChildren) {
                // Only shows a group and never hides the other one, so repeated calls after the
                // subtasks change can leave both groups visible.
                view.childrenWithTag("parenttaskOnly").visibleOrGone(true)
                view.findViewById<PatrolStatusIndicator>(R.id.patrolStatusIndicator).setTaskItem(taskItem)
            } else {
                view.childrenWithTag("qrButtonOnly").visibleOrGone(true)
            }
            // Enabled state and visibility are decided separately, so the icon can be visible but
            // disabled when the task is not in progress.
            view.findViewById<ImageButton>(R.id.scanIcon).isEnabled = taskItem.isInProgress()
            val showScanIcon = showScanIcon()
            view.findViewById<ImageButton>(R.id.scanIcon).visibleOrGone(showScanIcon)
            // The divider appears when either the scan icon or the subtask group is shown.
            view.findViewById<View>(R.id.bottomDialogDivider)
                .visibleOrGone(showScanIcon || hasChildren)

        }
    }

    /**
     * Shows or hides the resolve/start button.
     */
    fun showResolveOrStartButton(how: Boolean) {
        view.findViewById<Button>(R.id.resolveOrStartButton).visibleOrGone(how)
    }

    /**
     * If both flags are true, the resolve text wins because it is set second; if neither is true,
     * the text is left unchanged.
     */
    fun setResolveOrStartButton(isStartable: Boolean, isResolvable: Boolean) {
        if (isStartable) view.findViewById<Button>(R.id.resolveOrStartButton)
            .text = getString(R.string.start_action)
        if (isResolvable) view.findViewById<Button>(R.id.resolveOrStartButton)
            .text = getString(R.string.resolve_action)
    }

    /**
     * Returns true if any one of five checks passes; for example, a task with no scan code and no
     * QR evidence still shows the icon when one unresolved child has a scan code.
     */
    private fun showScanIcon(): Boolean {
        val unresolvedChildren = taskManager.childrenOf(taskItem).filter { !it.isResolved() }
        val missingTasks = taskManager.missingTasksOf(taskItem)
        val codeHolders = unresolvedChildren + missingTasks
        // For templates, the evidence list of taskItem.withEvidenceReset() is searched instead of
        // the template's own list.
        val userResolvableEvidence = (if (taskItem.isTaskTemplate()) {
            taskItem.withEvidenceReset()
        } else {
            taskItem
        }).evidenceList.firstOrNull { it.isQREvidence() && !it.isCompleted() }
        // A resolved task never counts as having open QR evidence.
        val hasOpenQREvidence = userResolvableEvidence != null && !taskItem.isResolved()
        val childrenShortcuttable = taskManager.isShortcuttableQREvidence(
            unresolvedChildren,
            taskItem.isTaskTemplate()
        )
        // Unlike the children check, this call passes no template flag.
        val missingShortcuttable = taskManager.isShortcuttableQREvidence(missingTasks)
        val anyHolderHasCode = codeHolders.firstOrNull { !it.scanCode.isNullOrEmpty() } != null
        val hasOwnCode = !taskItem.scanCode.isNullOrEmpty()
        return hasOpenQREvidence
                || childrenShortcuttable
                || missingShortcuttable
                || anyHolderHasCode
                || hasOwnCode
    }

    fun setSecondarySummaryText(text: String?) {
        view.findViewById<View>(R.id.taskListItem)
            .findViewById<TextView>(R.id.subtitleTextView)
            .setTextOrGone(text)
    }

    /**
     * Replaces the details button's text and its listener for the rest of this dialog's life, so
     * buttonActionDetails is no longer called.
     */
    fun showScanButtonForSubtask() {
        view.findViewById<Button>(R.id.detailsButton)
            .text = getString(R.string.task_label_task_scan_action)
        view.findViewById<Button>(R.id.detailsButton)
            .setOnClickListener { buttonActionScan(this@DialogTask) }
    }

    fun showShortcutEvidence(how: Boolean) {
        view.findViewById<ImageButton>(R.id.button).visibleOrGone(how)
    }

    fun setEvidenceHelper(
        activity: TaskActivity,
        task: TaskItem,
        shortcutEvidence: TaskItem.Evidence,
        editable: Boolean,
        isMissingSubtask: Boolean,
        checkFirst: Boolean
    ) {
        // The helper is not kept in a field; it is built only for its effect on the shortcut
        // button and view.
        EvidenceHelper(
            activity,
            shortcutEvidence,
            editable,
            checkFirst,
            null,
            view.findViewById<ImageButton>(R.id.button),
            null,
            null,
            view,
            taskItem.id
        ) { nuu ->
            val data = if (isMissingSubtask) taskManager.getJoinWithTask(taskItem) else null
            // A missing subtask sends the task argument along with join data from taskItem;
            // otherwise taskItem goes with null data. updateUI is skipped when the result is null.
            taskManager.handleEvidence(
                if (isMissingSubtask) task else taskItem,
                data,
                nuu
            )?.also(updateUI)
        }
    }
}
