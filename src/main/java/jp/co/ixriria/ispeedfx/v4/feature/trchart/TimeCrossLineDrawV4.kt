/*
 * Draws a crosshair marker at one x value on a chart. It draws a dashed vertical line across the y
 * range, a filled label box below it holding the formatted value, and, while the shared helper
 * flag is set, a second label strip at the top of the canvas. Both axis coordinates are
 * snapshotted once per draw. A single Paint is reused and its style, color and path effect are
 * changed between calls, so the order of steps matters.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import java.util.concurrent.atomic.AtomicBoolean
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment
import jp.co.ixriria.ispeedfx.chart.draw.Coordinate
import jp.co.ixriria.ispeedfx.chart.draw.Drawable
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect

/**
 * The helper flag is read on every draw, so another thread can turn the top label on or off
 * without rebuilding this object.
 */
class TimeCrossLineDrawV4(
    val xCoord: Coordinate.X,
    val yCoord: Coordinate.Y,
    val value: Double,
    val formatter: (Double) -> String?,
    val helper: AtomicBoolean
) : Drawable {
    /**
     * The label width is centred on the marker, so with density 1 a marker at 200px gives a box
     * from 170 to 230.
     */
    private val width = 60.dpToPxFloat()
    private val height = 25.dpToPxFloat()
    private val helperHeight = 15.dpToPxFloat()

    private var labelTextColor = Color.BLACK
    private var labelBackgroundColor = Color.parseColor("#FFCC00")
    private var helperLabelBackgroundColor = Color.parseColor("#FFCC00")


    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        val xc = xCoord.snapshot()
        val yc = yCoord.snapshot()
        val y1 = yc.logicalToView(yCoord.logical.min)
        val y2 = yc.logicalToView(yCoord.logical.max)

        val valuePx = xc.logicalToView(value)
        val xMax = width / 2 + valuePx
        val xMin = valuePx - width / 2
        val yMax = canvas.height.toFloat()
        // The label box runs from the view position of the y range's max down to the canvas
        // bottom. The variable is reassigned later for the top strip.
        var f = RectF(xMin, y2, xMax, yMax)

        // value is outside the visible range
        if (value < xCoord.logical.min || value >= xCoord.logical.max) return

        // If the formatter returns null, nothing is drawn, not even the line.
        val label = formatter(value) ?: return

        // draw axis and bottom label
        with(paint) {
            style = Paint.Style.FILL
            color = labelBackgroundColor
            // The label background is filled before the text so that the text stays on top.
            canvas.drawRect(f, this)

            // vertical line

            strokeWidth = 3f
            style = Paint.Style.STROKE
            pathEffect = DashPathEffect(
                floatArrayOf(
                    4.dpToPxFloat(),
                    4.dpToPxFloat()
                ), 0f
            )
            canvas.drawLine(valuePx, y1, valuePx, y2, this)
            // The dash effect is cleared because the same paint is used next for text and fills,
            // which would otherwise pick it up.
            pathEffect = null
        }

        with(paint) {
            // The text size is half the label height, so 25dp gives 12.5dp. The top strip reuses
            // this size even though it is only 15dp tall.
            textSize = height * 0.5f
            style = Paint.Style.FILL
            color = labelTextColor
            canvas.drawTextInRect(label, f, TextAlignment.CENTER_MIDDLE, this)
        }

        // draw label widget on top
        if (helper.get()) {
            f = RectF(xMin, 0f, xMax, helperHeight)
            with(paint) {
                style = Paint.Style.FILL
                color = helperLabelBackgroundColor
                canvas.drawRect(f, this)
                // The text color is set here because the paint still holds the background color
                // from the line above.
                color = labelTextColor
            }
            paint.let {
                canvas.drawTextInRect(label, f, TextAlignment.CENTER_MIDDLE, it)
            }
        }
    }
}
