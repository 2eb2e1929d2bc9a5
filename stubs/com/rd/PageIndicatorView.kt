// Stand-in for the PageIndicatorView library, written for this project: a View that draws one dot
// per page and fills in the dot of the selected page.
package com.rd

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Ignores the library's piv_ layout attributes (count, radius, colours) and always draws grey
 * dots.
 */
class PageIndicatorView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val radius = 4 * resources.displayMetrics.density

    private val spacing = 2 * radius

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * The number of pages, one dot each.
     */
    var count: Int = 0
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }

    /**
     * The zero-based page whose dot is drawn selected.
     */
    var selection: Int = 0
        set(value) {
            field = value
            // Switches at once, without the library's selection animation.
            invalidate()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val dots = if (count > 0) count * 2 * radius + (count - 1) * spacing else 0f
        val width = paddingLeft + paddingRight + dots.toInt()
        val height = paddingTop + paddingBottom + (2 * radius).toInt()
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val cy = paddingTop + radius
        for (page in 0 until count) {
            paint.color = if (page == selection) Color.DKGRAY else Color.LTGRAY
            canvas.drawCircle(paddingLeft + radius + page * (2 * radius + spacing), cy, radius, paint)
        }
    }
}
