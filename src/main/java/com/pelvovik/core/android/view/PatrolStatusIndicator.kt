/*
 * Draws one bar per checkpoint of a patrol or task, coloured by state: blue for scanned or
 * complete, orange for skipped or incomplete, red for aborted, and plain for pending. Bars past
 * the last scanned index are forced to pending. When a proposed code is given, those bars animate
 * orange up to the first one whose code matches, which animates blue; the bars after the match
 * stay static pending. If nothing matches, every bar past the last scanned index animates orange.
 * Both setters rebuild all children, so startAnimations has to be called after them.
 */
package com.pelvovik.core.android.view

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Patrol
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.service.TaskManager

class PatrolStatusIndicator : LinearLayout {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * These four Drawable instances are shared by every bar that uses them.
     */
    private val scannedDrawable = context.getDrawable(R.drawable.shape_bar_rounded_blue)
    private val skippedDrawable = context.getDrawable(R.drawable.shape_bar_rounded_orange)
    private val pendingDrawable = context.getDrawable(R.drawable.shape_bar_rounded)
    private val abortedDrawable = context.getDrawable(R.drawable.shape_bar_rounded_red)

    /**
     * A fresh drawable is loaded on each call, so every animated bar gets its own
     * AnimationDrawable.
     */
    private fun animatedScannedDrawable() = getAnimationDrawableFromResource(R.drawable.animated_bar_rounded_blue)
    private fun animatedSkippedDrawable() = getAnimationDrawableFromResource(R.drawable.animated_bar_rounded_orange)
    private fun animatedAbortededDrawable() = getAnimationDrawableFromResource(R.drawable.animated_bar_rounded_red)

    /**
     * The cast throws ClassCastException if the resource is not an AnimationDrawable.
     */
    private fun getAnimationDrawableFromResource(resId: Int) = context.getDrawable(resId) as AnimationDrawable

    private fun addBar(drawable: Drawable?) {
        // Padding is on the right only, so bars are spaced by internal_padding and the last bar
        // also gets trailing space.
        val padding = context.resources.getDimension(R.dimen.internal_padding).toInt()

        ImageView(context).apply {
            setPadding(0, 0, padding, 0)
            setImageDrawable(drawable)
        }.also {
            this.addView(it)
        }
    }

    fun setPatrol(patrol: Patrol, proposedCode: String? = null) {

        this.removeAllViews()

        val checkpoints = patrol.allCheckpoints()
        val indexOfLastScanned = patrol.indexOfLastScanned()

        var newCode = proposedCode

        checkpoints.forEachIndexed { index: Int, checkpoint: Patrol.PatrolScanLocation ->

            var drawable = if (checkpoint.taskSuccessful ?: (checkpoint.timestamp != null)) {
                scannedDrawable
            } else {
                skippedDrawable
            }

            // Example: 5 checkpoints, last scanned index 1, and a code matching index 3. Indices
            // 0–1 keep their colour, 2 animates orange, 3 animates blue, and 4 is static pending.
            if (index > indexOfLastScanned) {
                drawable = pendingDrawable
                if (newCode != null) {
                    val path = checkpoint.definedLocation?.qrCode
                    drawable = animatedSkippedDrawable()
                    if (path == newCode) {
                        drawable = animatedScannedDrawable()
                        // Clearing newCode means only the first match animates blue, and later
                        // bars drop back to the static pending drawable.
                        newCode = null
                    }
                }
            }
            this.addBar(drawable)
        }
    }

    /**
     * The as? casts skip any child that is not an ImageView holding an AnimationDrawable, so
     * static bars are left alone.
     */
    fun startAnimations() {
        (0 until childCount).forEach {
            ((getChildAt(it) as? ImageView)?.drawable as? AnimationDrawable)?.start()
        }
    }

    fun setTaskItem(task: TaskItem, proposedCode: String? = null) {

        this.removeAllViews()

        val taskManager = TaskManager.getInstance()
        val allCheckPoints = taskManager.getAllSubtasks(task)
        val resolvedCheckPointIds = taskManager.childrenOf(task)

        // The index is -1 when nothing is resolved, so every bar goes through the pending branch.
        // It is an index into getAllSubtasks' list of the last checkpoint that is a resolved
        // entry of childrenOf's list.
        val indexOfLastScanned = allCheckPoints.indexOfLast { checkpoint ->
            resolvedCheckPointIds.any { it.id == checkpoint.id && it.isResolved() }
        }
        var newCode = proposedCode
        allCheckPoints.forEachIndexed { index: Int, checkpoint: TaskItem ->

            var drawable = pendingDrawable
            // State colours apply only to checkpoints found in childrenOf, and never to a task
            // template, whose bars all start as pending.
            if (resolvedCheckPointIds.any { it.id == checkpoint.id } && task.isTaskTemplate() == false) {
                drawable = when(checkpoint.status) {
                    TaskItem.Status.RESOLVED_INCOMPLETE -> skippedDrawable
                    TaskItem.Status.RESOLVED_COMPLETE -> scannedDrawable
                    TaskItem.Status.RESOLVED_ABORTED -> abortedDrawable
                    else -> pendingDrawable
                }
            }

            if (index > indexOfLastScanned) {
                drawable = pendingDrawable
                if (newCode != null) {
                    val path = taskManager.getShortcuttableQRCode(checkpoint)
                    drawable = animatedSkippedDrawable()
                    // A bar matches on either the shortcut QR code or the checkpoint's own
                    // scanCode.
                    if (path == newCode || newCode == checkpoint.scanCode) {
                        drawable = animatedScannedDrawable()
                        newCode = null
                    }
                }
            }

            this.addBar(drawable)
        }
    }

}
