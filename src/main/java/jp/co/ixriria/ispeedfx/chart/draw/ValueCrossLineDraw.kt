/*
 * Draws a horizontal line at a given value across the chart's x range, with a yellow label at the
 * right edge that shows the formatted value. When the shared helper flag is set at draw time, a
 * fixed-width copy of that label is also drawn at the left edge.
 */
package jp.co.ixriria.ispeedfx.chart.draw

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

import java.util.concurrent.atomic.AtomicBoolean

import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect

class ValueCrossLineDraw(
    val xCoord: Coordinate.X,
    val yCoord: Coordinate.Y,
    val value: Double,
    val formatter: (Double) -> String,
    val helper: AtomicBoolean
) : Drawable {

    /**
     * Label height is 20dp and the text size is half of it. helperWidth is the fixed width of the
     * left label, which is not fitted to its text.
     */
    private val height      = 20.dpToPxFloat()
    private val helperWidth = 50.dpToPxFloat()
    private var labelTextColor: Int     = Color.BLACK
    private var labelBackgroundColor:Int        = Color.YELLOW
    private var helperLabelBackgroundColor: Int = Color.YELLOW
    private val paint      = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {

        val xCoord = xCoord.snapshot()
        val yCoord = yCoord.snapshot()

        val startX = xCoord.logicalToView(this.xCoord.logical.min)
        val endX = xCoord.logicalToView(this.xCoord.logical.max)
        val drawY = yCoord.logicalToView(value)

        val labelRect = RectF(
            endX,
            drawY - (height) / 2,
            canvas.width.toFloat(),
            drawY + (height) / 2
        )

        // Values outside [min, max) of the y axis draw nothing.
        if (value >= this.yCoord.logical.max) return
        if (value < this.yCoord.logical.min) return

        val value = this.formatter(value)

        paint.style = Paint.Style.FILL
        paint.color  = this.labelBackgroundColor
        canvas.drawRect(labelRect, paint)

        paint.strokeWidth = 3f
        paint.style       = Paint.Style.STROKE

        // The line keeps the yellow label background color set for the fill above, with a stroke
        // width of 3.
        canvas.drawLine(startX, drawY, endX, drawY, paint)

        paint.textSize  = height * 0.5f
        paint.style     = Paint.Style.FILL
        paint.color      = labelTextColor
        canvas.drawTextInRect(
            value,
            labelRect,
            CanvasTextAlignment.CENTER_MIDDLE,
            paint
        )

        // helper is read on every draw, so whoever shares it can show or hide the left label
        // without building a new drawable.
        if (helper.get()) {

            //
            // 左にラベル描画
            //
            val leftLabelRect = RectF(
                0f,
                drawY - (height) / 2,
                helperWidth,
                drawY + (height) / 2
            )

            paint.style     = Paint.Style.FILL
            paint.color      = this.helperLabelBackgroundColor
            canvas.drawRect(leftLabelRect, paint)

            paint.color      = labelTextColor
            canvas.drawTextInRect(
                value,
                leftLabelRect,
                CanvasTextAlignment.CENTER_MIDDLE,
                paint
            )
        }
    }
}
