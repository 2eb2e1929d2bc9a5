/*
 * A ViewDragHelper moves the last child sideways over the first. Its callbacks record the offset
 * and settle the row on release, onLayout re-applies the offset after every pass, and
 * computeScroll drives the settle animation. Drags and animated slides end in the idle state,
 * which sets isOpened from the offset. Calls without animation set the state directly and then
 * request a layout. Every state change is reported through onStateChange.
 */
package com.pelvovik.core.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.customview.widget.ViewDragHelper

/**
 * A list row with a secondary view (the first child, e.g. a delete button) hidden behind its main
 * view (the last child). Dragging the main view to the left reveals the secondary view at the right
 * edge; on release the row opens fully when dragged past half the secondary view's width or flung
 * left, and closes otherwise.
 */
class SwipeRevealLayout : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private val secondaryView: View get() = getChildAt(0)
    private val mainView: View get() = getChildAt(childCount - 1)

    /**
     * The main view's horizontal offset: 0 when closed, minus the secondary view's width when
     * open, in between while dragged. Layout passes re-apply it, so a relayout never snaps a moved
     * row back. The main view is assumed to sit at the left edge when closed (no padding or margin).
     */
    private var mainOffset = 0

    var isOpened = false
        private set

    /**
     * Told the new state whenever the row settles open or closed; the list's swipe helper uses it
     * to remember each row's state.
     */
    internal var onStateChange: (Boolean) -> Unit = {}

    private val dragHelper: ViewDragHelper = ViewDragHelper.create(this, 1f, object : ViewDragHelper.Callback() {
        // Only the main view is captured, and only when a separate secondary view exists to
        // reveal.
        override fun tryCaptureView(child: View, pointerId: Int) = child == mainView && childCount > 1

        // A non-zero range is what lets shouldInterceptTouchEvent take a horizontal drag away from
        // the children.
        override fun getViewHorizontalDragRange(child: View) = secondaryView.width

        // Keeps the main view between full reveal and its closed place, so it can never move to
        // the right.
        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int) =
            left.coerceIn(-secondaryView.width, 0)

        override fun onViewCaptured(capturedChild: View, activePointerId: Int) {
            // Once a row is dragged sideways, the list must not take the gesture as a scroll.
            parent?.requestDisallowInterceptTouchEvent(true)
        }

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            mainOffset = left
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            // A leftward fling opens and a rightward one closes; with no velocity the position
            // decides, e.g. a 120px secondary view opens when released at -70 (past -60) and
            // closes at -50.
            val open = xvel < 0 || (xvel == 0f && releasedChild.left < -secondaryView.width / 2)
            dragHelper.settleCapturedViewAt(if (open) -secondaryView.width else 0, releasedChild.top)
            postInvalidateOnAnimation()
        }

        override fun onViewDragStateChanged(state: Int) {
            // Fires when both drags and slides end, so every path through the helper updates
            // isOpened.
            if (state == ViewDragHelper.STATE_IDLE) setOpened(mainOffset != 0)
        }
    })

    /**
     * Slides the main view left so the secondary view shows; without animation, or before the row
     * is laid out, it jumps there.
     */
    fun open(animation: Boolean) {
        if (animation && isLaidOut && childCount > 1) slideTo(-secondaryView.width) else jumpTo(true)
    }

    fun close(animation: Boolean) {
        if (animation && isLaidOut && childCount > 1) slideTo(0) else jumpTo(false)
    }

    private fun slideTo(offset: Int) {
        dragHelper.smoothSlideViewTo(mainView, offset, mainView.top)
        postInvalidateOnAnimation()
    }

    private fun jumpTo(opened: Boolean) {
        // Stops any drag or settle so the helper does not later overwrite the requested state; the
        // layout pass then places the main view from isOpened.
        dragHelper.abort()
        setOpened(opened)
        requestLayout()
    }

    private fun setOpened(opened: Boolean) {
        // Repeated values are dropped, so onStateChange hears only real changes.
        if (isOpened == opened) return
        isOpened = opened
        onStateChange(opened)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (childCount < 2) return
        // The secondary view sits at the right edge, under the main view.
        val secondary = secondaryView
        secondary.layout(width - paddingRight - secondary.measuredWidth, secondary.top, width - paddingRight, secondary.bottom)
        // At rest the offset follows the state; the secondary view's width is only known after
        // measuring.
        if (dragHelper.viewDragState == ViewDragHelper.STATE_IDLE) mainOffset = if (isOpened) -secondary.measuredWidth else 0
        // super.onLayout has put the main view back at its closed place, so the offset is added on
        // top of that.
        mainView.offsetLeftAndRight(mainOffset)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent) = dragHelper.shouldInterceptTouchEvent(ev)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        dragHelper.processTouchEvent(event)
        // Returning true claims the gesture from ACTION_DOWN on, so its later events keep reaching
        // the helper until release.
        return true
    }

    override fun computeScroll() {
        // continueSettling advances the slide by one frame and returns true until it ends, so each
        // call asks for the next frame.
        if (dragHelper.continueSettling(true)) postInvalidateOnAnimation()
    }
}
