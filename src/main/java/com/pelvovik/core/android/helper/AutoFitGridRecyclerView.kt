/*
 * A RecyclerView with a GridLayoutManager whose column count is worked out from its measured
 * width.
 */
package com.pelvovik.core.android.helper

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView laid out as a grid with as many columns of the layout's android:columnWidth as fit
 * its width (at least one); without a column width it shows one column.
 */
class AutoFitGridRecyclerView : RecyclerView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Reads only android:columnWidth, at index 0 of the one-item array. It falls back to 0
        // when unset, which keeps a single column.
        val array = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.columnWidth))
        columnWidth = array.getDimensionPixelSize(0, 0)
        array.recycle()
    }

    private var columnWidth = 0

    /**
     * Set as the layout manager while the view is built, starting with one span.
     */
    private val gridLayoutManager = GridLayoutManager(context, 1).also { layoutManager = it }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, heightSpec)
        // Example: 1080 px wide with 16 px padding on each side and a 300 px column width gives
        // 1048 / 300 = 3 columns. A view narrower than one column still gets 1.
        if (columnWidth > 0) {
            gridLayoutManager.spanCount = maxOf(1, (measuredWidth - paddingLeft - paddingRight) / columnWidth)
        }
    }
}
