/*
 * Draws a chart cross-hair line with a value label. In X mode it draws a vertical line through the
 * horizontal centre with a label band along the bottom; in Y mode it draws a horizontal line
 * through the vertical centre with a label band at the right. An optional helper band repeats the
 * same label at the top (X) or the left (Y). onDraw builds everything from the current properties
 * using one shared Paint. Setting label, isHelperLabelVisible or direction triggers a redraw,
 * while colour changes appear only at the next redraw.
 */
package jp.co.ixriria.ispeedfx.chart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import jp.co.ixriria.ispeedfx.chart.canvas.NGPointF
import jp.co.ixriria.ispeedfx.chart.canvas.NGRectF
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect

class CrossLineView : View {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Shared by every onDraw call. Each drawing step sets its own style and colour because the
     * previous step leaves them changed.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var label: String = ""
        set(value) {
            field = value
            invalidate()
        }
    var isHelperLabelVisible: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    /**
     * These colour setters do not call invalidate, so a change shows only when something else
     * redraws the view.
     */
    var labelTextColor = Color.BLACK
    var labelBackgroundColor = Color.YELLOW
    var helperLabelTextColor = Color.BLACK
    var helperLabelBackgroundColor = Color.YELLOW
    var crossLineColor = Color.WHITE
    var direction: Direction = Direction.X
        set (value) {
            field = value
            invalidate()
        }

    /**
     * Band sizes are converted from dp to pixels once, at construction. X_HEIGHT is the label
     * band's height in X mode, and Y_WIDTH is the label band's width in Y mode.
     */
    private val X_HEIGHT = dpToPxFloat(25)
    private val X_HELPER_HEIGHT = dpToPxFloat(15)
    private val Y_WIDTH = dpToPxFloat(50)
    private val Y_HELPER_WIDTH = dpToPxFloat(50)

    override fun onDraw(canvas: Canvas) {
        val paint = this.paint
        val labelRect: NGRectF?
        val helperLabelRect: NGRectF?
        var topLine: NGPointF? = null
        var bottomLine: NGPointF? = null
        if (direction == Direction.X) {
            // In a view 300 px wide and 600 px tall, X mode places the band across the full width
            // at the bottom edge and draws the line from (150, 0) to (150, 600).
            labelRect = NGRectF(0f, height - X_HEIGHT, width.toFloat(), X_HEIGHT)
            helperLabelRect = NGRectF(0f, 0f, width.toFloat(), X_HELPER_HEIGHT)
            topLine = NGPointF(width / 2f, 0f)
            bottomLine = NGPointF(width / 2f, height.toFloat())
        } else if (direction == Direction.Y) {
            // Y mode mirrors this. The band hugs the right edge over the full height, and the line
            // runs from (0, h/2) to (width, h/2).
            labelRect = NGRectF(width - Y_WIDTH, 0f, Y_WIDTH, height.toFloat())
            helperLabelRect = NGRectF(0f, 0f, Y_HELPER_WIDTH, height.toFloat())
            topLine = NGPointF(0f, height / 2f)
            bottomLine = NGPointF(width.toFloat(), height / 2f)
        } else {
            labelRect = null
            helperLabelRect = null
        }

        if (labelRect != null) {
            val drawRect = labelRect.toRect()
            paint.style = Paint.Style.FILL
            paint.color = labelBackgroundColor
            // The background is filled before the line so the line stays visible across the band,
            // and the text is drawn last, on top of both.
            canvas.drawRect(drawRect, paint)

            if (topLine != null && bottomLine != null) {
                paint.strokeWidth = 3f
                paint.style = Paint.Style.STROKE
                paint.color = crossLineColor
                canvas.drawLine(topLine.x, topLine.y, bottomLine.x, bottomLine.y, paint)
            }

            if (label.isNotEmpty()) {
                // Text size is half the band's pixel height, so a 25dp X band gives text about
                // 12.5dp tall.
                paint.textSize = drawRect.height() * 0.5f
                paint.style = Paint.Style.FILL
                paint.color = labelTextColor
                canvas.drawTextInRect(label, drawRect, CanvasTextAlignment.CENTER_MIDDLE, paint)
            }
        }

        // helperLabelRect is non-null only when labelRect is, so this block always runs after the
        // main band has been drawn.
        if (isHelperLabelVisible && helperLabelRect != null) {
            val drawRect = helperLabelRect.toRect()
            paint.style = Paint.Style.FILL
            paint.color = helperLabelBackgroundColor
            canvas.drawRect(drawRect, paint)
            if (label.isNotEmpty()) {
                // textSize is not set here, so the helper text keeps the size derived from the
                // main band. FILL style is still in effect from the background fill just above.
                paint.color = labelTextColor
                canvas.drawTextInRect(label, drawRect, CanvasTextAlignment.CENTER_MIDDLE, paint)
            }
        }
    }
}
