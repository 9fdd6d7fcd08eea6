/*
 * Draws a price marker on the chart overlay: a dashed horizontal line across the canvas ending in
 * a pointed label at the right edge that shows the formatted price. The caller sets value to the
 * price and its text. draw skips the marker when value is unset or outside the visible price
 * range. hide and show switch the colours to fully transparent and back without dropping the
 * value.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment
import jp.co.ixriria.ispeedfx.chart.draw.Coordinate
import jp.co.ixriria.ispeedfx.chart.draw.Drawable
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect

class CurrentPriceDrawV4(
    val xCoord: Coordinate.X,
    val yCoord: Coordinate.Y,
    val isBid: Boolean,
) : Drawable {

    private val TEXT_COLOR = Color.parseColor("#333333")
    private val BACKGROUND_COLOR = Color.parseColor("#FFFFFF")
    private val HIDE_COLOR = Color.parseColor("#00000000")

    private var labelTextColor = TEXT_COLOR
    private var labelBackgroundColor = BACKGROUND_COLOR
    private val labelWidth = dpToPxFloat(50)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    var value: Pair<Double, String>? = null
        set(value) {
            field = value
        }

    override fun draw(canvas: Canvas) {
        val value = value ?: return

        // yCoord's range is top-down, with max as the bottom price, so only prices from the bottom
        // up to, but not including, the top are drawn.
        if (value.first < yCoord.logical.max || value.first >= yCoord.logical.min) return

        val valueCenter = yCoord.snapshot().logicalToView(value.first)

        val canvasWidth = canvas.width.toFloat()

        // This is half the 20dp label height. The label spans valueCenter plus or minus this
        // amount, and its pointer tip sits this far left of the text box.
        val pointerWidth = dpToPxFloat(20) / 2
        val labelStartX = canvasWidth - labelWidth

        paint.style = Paint.Style.FILL
        paint.color = labelBackgroundColor
        paint.strokeWidth = 2f
        // One paint draws both the dashed line and the filled label.
        paint.pathEffect = DashPathEffect(floatArrayOf(dpToPxFloat(2), dpToPxFloat(4)), 0f)
        canvas.drawLine(0f, valueCenter, labelStartX, valueCenter, paint)

        path.reset()
        path.moveTo(labelStartX, valueCenter)
        path.lineTo(labelStartX + pointerWidth, valueCenter - pointerWidth)
        path.lineTo(canvasWidth, valueCenter - pointerWidth)
        path.lineTo(canvasWidth, valueCenter + pointerWidth)
        path.lineTo(labelStartX + pointerWidth, valueCenter + pointerWidth)
        path.close()
        canvas.drawPath(path, paint)

        val textRect = RectF(
            labelStartX + pointerWidth,
            valueCenter - pointerWidth,
            canvasWidth,
            valueCenter + pointerWidth
        )
        paint.color = labelTextColor
        // The text height is half the label height.
        paint.textSize = textRect.height() * 0.5f
        canvas.drawTextInRect(
            value.second, textRect, TextAlignment.LEFT_MIDDLE, paint
        )
    }

    /**
     * Only the colours change, so the next draw paints the marker invisibly until show is called.
     */
    fun hide()  {
        labelBackgroundColor = HIDE_COLOR
        labelTextColor = HIDE_COLOR
    }

    fun show()  {
        labelTextColor = TEXT_COLOR
        labelBackgroundColor = BACKGROUND_COLOR
    }
}
