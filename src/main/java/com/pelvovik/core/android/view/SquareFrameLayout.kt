/*
 * Makes a square by measuring with the width spec on both axes.
 */
package com.pelvovik.core.android.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A FrameLayout that is always as tall as it is wide.
 */
class SquareFrameLayout : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * The width spec is passed for both sides, so the height follows the width.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Example: an exact 300px width gives an exact 300px height, and children are measured
        // against that square; the height spec passed in is ignored.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
