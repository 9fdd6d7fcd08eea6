/*
 * Custom list header view that draws an inset rounded box with a fill and a border, then lets a
 * listener draw extra content inside it. A touch release in the leftmost tenth of the width
 * reports a select-all tap, and a release anywhere else reports a header tap.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat

class ListHeaderView : View {
    interface Listener {
        fun onDrawExtra(canvas: Canvas, rect: RectF, paint: Paint)
        fun onTapAllSelect()
        fun onTapListHeader()
    }

    var listener: Listener? = null
    /**
     * JvmName keeps this setter from clashing on the JVM with the setListener accessor that the
     * listener property generates.
     */
    @JvmName("setListenerValue") fun setListener(listener: Listener?) { this.listener = listener }

    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    protected val bgColor = ContextCompat.getColor(context, R.color.InquiryHeaderBackgroundColor)
    protected val borderColor = ContextCompat.getColor(context, R.color.InquiryHeaderBorderColor)

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)


    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_UP) {
            // width / 10 is integer division. With a width of 1000 px, a release at x ≤ 100
            // selects all, and a release at x = 101 taps the header.
            if (event.x > width / 10) {
                listener?.onTapListHeader()
            } else {
                listener?.onTapAllSelect()
            }
        }
        // The view returns true for every event, including ACTION_DOWN, so the gesture keeps
        // arriving here until ACTION_UP.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val containerWidth = width
        val containerHeight = height

        // The 4 dp inset on every side keeps the 2 dp stroke inside the view bounds.
        val rectMargin = 4.dpToPxFloat()
        val rectX = rectMargin
        val rectY = rectMargin
        val rectWidth = (containerWidth - 2 * rectMargin)
        val rectHeight = (containerHeight - 2 * rectMargin)

        val rect = RectF(
            rectX,
            rectY,
            rectX + rectWidth,
            rectY + rectHeight)

        val radius = 4.dpToPxFloat()
        paint.color = bgColor
        paint.style = Paint.Style.FILL

        canvas.drawRoundRect(rect, radius, radius, paint)

        paint.color = borderColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2.dpToPxFloat()

        canvas.drawRoundRect(rect, radius, radius, paint)

        // The listener gets the shared paint still set to STROKE style and the border color, so it
        // must set its own style and color before drawing.
        listener?.onDrawExtra(canvas, rect, paint)
    }
}
