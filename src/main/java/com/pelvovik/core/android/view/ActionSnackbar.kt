/*
 * Builds a custom bottom bar holding a message, a close icon and up to two text action buttons.
 * make walks up from the given view to find a host ViewGroup, inflates an ActionSnackbarView, and
 * builds the bar around it. It wires each button so that it runs its callback and then dismisses
 * the bar. The bar is returned without being shown, so the caller still has to call show().
 */
package com.pelvovik.core.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.ContentViewCallback
import com.pelvovik.core.android.R
import com.pelvovik.core.android.util.visibleOrGone
import kotlin.Pair

/**
 * The same ActionSnackbarView serves as both the content and the ContentViewCallback for the base
 * bar. The duration, Int.MAX_VALUE by default, is passed to setDuration unchanged.
 */
class ActionSnackbar(parent: ViewGroup, view: ActionSnackbarView, duration: Int = Int.MAX_VALUE)
    : BaseTransientBottomBar<ActionSnackbar>(parent, view, view) {

    init {
        // Clears the base bar's own background and padding, so only the inflated layout's styling
        // is visible.
        this.view.setBackgroundColor(ContextCompat.getColor(view.context, android.R.color.transparent))
        this.view.setPadding(0, 0, 0, 0)
        setDuration(duration)
    }

    class ActionSnackbarView : FrameLayout, ContentViewCallback {
        constructor(context: Context) : super(context) {
            View.inflate(context, R.layout.view_action_snackbar, this)
        }

        constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
            View.inflate(context, R.layout.view_action_snackbar, this)
        }

        constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
            View.inflate(context, R.layout.view_action_snackbar, this)
        }

        /**
         * Both callbacks are empty, so the content adds no animation of its own.
         */
        override fun animateContentIn(delay: Int, duration: Int) {

        }

        override fun animateContentOut(delay: Int, duration: Int) {

        }
    }

    companion object {
        fun make(
            view: View,
            message: String,
            negativeAction: Pair<String, () -> Unit>? = null,
            positiveAction: Pair<String, () -> Unit>? = null,
            duration: Int = Int.MAX_VALUE
        ): ActionSnackbar {
            // Throws a plain Exception when neither the view nor any ancestor is a
            // CoordinatorLayout or FrameLayout.
            val parent = findSuitableParentFrom(view) ?: throw Exception("No parent view found.")
            val snackbarView = ActionSnackbarView(parent.context)
            val snackbar = ActionSnackbar(parent, snackbarView, duration)

            // Fonts are loaded on every call. ResourcesCompat.getFont may return null, and that
            // null is then assigned as the typeface.
            val regularFont = ResourcesCompat.getFont(parent.context, R.font.source_sans_pro_reg)
            val boldFont = ResourcesCompat.getFont(parent.context, R.font.source_sans_pro_bold)


            snackbarView.findViewById<TextView>(R.id.messageTextView).apply {
                typeface = regularFont
                text = message
            }
            snackbarView.findViewById<ImageView>(R.id.closeButton).apply {
                setOnClickListener { snackbar.dismiss() }
            }
            snackbarView.findViewById<TextView>(R.id.negativeButton).apply {
                // Each action button is visible only when its pair is non-null. A hidden button
                // still gets text null and a listener, but it cannot be clicked.
                visibleOrGone(negativeAction != null)
                typeface = boldFont
                text = negativeAction?.first
                // The callback runs before dismiss, so a callback that throws leaves the bar on
                // screen.
                setOnClickListener {
                    negativeAction?.second?.invoke()
                    snackbar.dismiss()
                }
            }
            snackbarView.findViewById<TextView>(R.id.positiveButton).apply {
                visibleOrGone(positiveAction != null)
                typeface = boldFont
                text = positiveAction?.first
                setOnClickListener {
                    positiveAction?.second?.invoke()
                    snackbar.dismiss()
                }
            }

            return snackbar
        }

        // Walks up the hierarchy; falls back to the outermost FrameLayout found
        private fun findSuitableParentFrom(view: View?): ViewGroup? {
            // fallback is overwritten at each non-content FrameLayout, so it ends up as the
            // outermost one. Example: a view inside FrameLayout A inside FrameLayout B, with no
            // content frame or CoordinatorLayout above, yields B.
            var fallback: ViewGroup? = null
            var currentView = view
            while (currentView != null) {
                if (currentView is CoordinatorLayout) {
                    // use the first coordinator layout parent
                    return currentView
                } else if (currentView is FrameLayout) {
                    // Stopping at the content frame means no CoordinatorLayout above it is ever
                    // considered.
                    if (currentView.id == android.R.id.content) {
                        // return the content view
                        return currentView
                    } else {
                        // keep search
                        fallback = currentView
                    }
                }
                // The walk ends when the parent is not a View, such as the root ViewParent, or
                // null for a detached view.
                val parent = currentView.parent
                currentView = if (parent is View) {
                    parent
                } else {
                    null
                }
            }

            // null here only when no FrameLayout was met on the whole path.
            return fallback
        }
    }
}
