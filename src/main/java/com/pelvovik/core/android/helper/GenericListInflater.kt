/*
 * Fills a LinearLayout with one row per item, with no recycling. Each item gets a fresh row, and
 * the decorator may adjust the row, replace it or return null. When dividerPolicy is BOTTOMS, a
 * one-dp light grey line follows each row that was added.
 */
package com.pelvovik.core.android.helper

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import com.pelvovik.core.android.R
import kotlin.math.roundToInt

/**
 * Fills a LinearLayout with one row per item, for short lists inside a scrolling screen where a
 * ListView does not fit. Rows are inflated from layoutResId (by default the generic full row).
 */
class GenericListInflater(private val inflater: LayoutInflater, @LayoutRes private val layoutResId: Int = R.layout.list_item_generic_full) {

    enum class DividerPolicy {
        NONE,
        // A thin line under every row, the last one included
        BOTTOMS
    }

    /**
     * Read on each inflate call, so set it before calling inflate.
     */
    var dividerPolicy = DividerPolicy.NONE

    /**
     * Replaces the container's views with a row per item; a null list leaves it empty. Each fresh
     * row goes to decorator, and the view it returns is added; null skips the item.
     */
    fun <T> inflate(container: LinearLayout, items: List<T>?, decorator: (T, View) -> View?) {
        // Every earlier row and divider goes. A null or empty list leaves the container empty.
        container.removeAllViews()
        items?.forEach { item ->
            val row = decorator(item, inflater.inflate(layoutResId, container, false)) ?: return@forEach
            container.addView(row)
            // Only rows that were added get a divider. A skipped item adds none.
            if (dividerPolicy == DividerPolicy.BOTTOMS) container.addView(divider(container))
        }
    }

    private fun divider(container: LinearLayout) = View(container.context).apply {
        setBackgroundColor(ContextCompat.getColor(context, R.color.sr_light_grey))
        // One dp high, at least one pixel
        val height = resources.displayMetrics.density.roundToInt().coerceAtLeast(1)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)
    }
}
