/*
 * Draws a vertical time cross line at an X logical value, with its formatted label in a box below
 * the plot. While the shared helper flag is set, a second copy of the label is drawn at the top of
 * the canvas. draw maps the value through the X snapshot, takes the line's vertical extent from
 * the Y snapshot, and reuses one Paint for the fill, line and text steps.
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

/**
 * helper is read on every draw, so its owner can toggle the top label without rebuilding this
 * object.
 */
class TimeCrossLineDraw(
        val xCoord: Coordinate.X,
        val yCoord: Coordinate.Y,
        val value: Double,
        val formatter: (Double) -> String?,
        val helper: AtomicBoolean
): Drawable {

    private val width = dpToPxFloat(60)
    private val height = dpToPxFloat(25)
    /**
     * The top label is 15 dp tall, while its text size stays at half of height, which is 12.5 dp.
     */
    private val helperHeight = dpToPxFloat(15)

    private var labelTextColor = Color.BLACK
    private var labelBackgroundColor = Color.YELLOW
    private var helperLabelBackgroundColor = Color.YELLOW

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        with(xCoord.snapshot()) {
            val yTransform = yCoord.snapshot()
            val minY = yTransform.logicalToView(yCoord.logical.min).toFloat()
            val maxY = yTransform.logicalToView(yCoord.logical.max).toFloat()

            val lineV = logicalToView(value).toFloat()
            // The label is centred on the line, 60 dp wide, and runs from maxY down to the bottom
            // edge of the canvas.
            val labelRect =
                RectF(
                    lineV - width / 2,
                    maxY,
                    lineV + width / 2,
                    canvas.height.toFloat()
                )

            // The line and labels are drawn only for values from xCoord.logical.min up to, but not
            // including, xCoord.logical.max.
            if (value >= xCoord.logical.min &&
                    value < xCoord.logical.max
            ) {
                // This returns before anything is painted, so a null label leaves no line either.
                val text = formatter(value) ?: return

                paint.apply {
                    style = Paint.Style.FILL
                    color = labelBackgroundColor
                }
                canvas.drawRect(labelRect, paint)

                paint.apply {
                    // The colour is not changed here, so the line is stroked in the label
                    // background colour.
                    strokeWidth = 3.0f
                    style = Paint.Style.STROKE
                }
                canvas.drawLine(lineV, minY, lineV, maxY, paint)

                paint.apply {
                    textSize = height * 0.5f
                    style = Paint.Style.FILL
                    color = labelTextColor
                }
                canvas.drawTextInRect(text, labelRect, CanvasTextAlignment.CENTER_MIDDLE, paint)

                if (helper.get()) {
                    val helperRect =
                        RectF(
                            lineV - width / 2,
                            0f,
                            lineV + width / 2,
                            helperHeight
                        )
                    paint.apply {
                        style = Paint.Style.FILL
                        color = helperLabelBackgroundColor
                    }

                    canvas.drawRect(helperRect, paint)

                    paint.apply {
                        color = labelTextColor
                    }

                    canvas.drawTextInRect(text, helperRect, CanvasTextAlignment.CENTER_MIDDLE, paint)
                }
            }
        }
    }
}
