// Stand-in for the signature pad library's SignaturePad, written for this project: a View that
// records the finger's strokes, draws them, reports to a SignedListener and hands the drawing
// back as a bitmap.
package se.warting.signatureview.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Reads none of the library's pen attributes from attrs.
 */
class SignaturePad(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val strokes = Path()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        // Fixed at 3 dp, unlike the library's pad, which varies the width with stroke speed.
        strokeWidth = 3 * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private var listener: SignedListener? = null

    /**
     * The strokes drawn in black on white, at the size of the pad.
     */
    val signatureBitmap: Bitmap
        get() {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            canvas.drawPath(strokes, paint)
            return bitmap
        }

    fun setOnSignedListener(listener: SignedListener) {
        this.listener = listener
    }

    /**
     * Drops every stroke and tells the listener.
     */
    fun clear() {
        strokes.reset()
        invalidate()
        listener?.onClear()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A scrolling parent must not take the stroke away.
                parent?.requestDisallowInterceptTouchEvent(true)
                strokes.moveTo(event.x, event.y)
                listener?.onStartSigning()
            }
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until event.historySize) {
                    // Points are joined by straight segments; the library smooths them into Bézier
                    // curves.
                    strokes.lineTo(event.getHistoricalX(i), event.getHistoricalY(i))
                }
                strokes.lineTo(event.x, event.y)
            }
            MotionEvent.ACTION_UP -> {
                strokes.lineTo(event.x, event.y)
                listener?.onSigned()
            }
            else -> return false
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawPath(strokes, paint)
    }
}
