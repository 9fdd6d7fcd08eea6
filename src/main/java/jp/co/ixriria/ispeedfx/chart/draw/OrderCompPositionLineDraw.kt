/*
 * Draws one horizontal marker for a price value on a chart. It draws a line across the plot's x
 * range at the value's view y, a value label box from the plot's right edge to the canvas edge,
 * and a pill-shaped helper tag starting at x 0. Both axes are snapshotted once per draw, so every
 * shape uses the same mapping. One Paint is reused and restyled before each shape, so each step
 * must set the style, color and stroke width it relies on.
 */
package jp.co.ixriria.ispeedfx.chart.draw

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF

import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

class OrderCompPositionLineDraw(
    val xCoord: Coordinate.X,
    val yCoord: Coordinate.Y,
    val value: Double,
    val formatter: (Double) -> String,
    val type: OrderCompPositionType,
    val visible: Boolean = true,
    val moving: Boolean = false,
    val beforeLine: Boolean = false,
) : Drawable {
    /**
     * Label height in pixels; the label text size is set to half of it.
     */
    private val height = 20.dpToPxFloat()
    /**
     * Colors are vars so a caller can restyle the marker after construction; draw reads them at
     * call time.
     */
    var labelTextColor = Color.BLACK
    var labelBackgroundColor = Color.RED
    var helperLabelBackgroundColor = Color.RED
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        // Taking the snapshots once keeps xMin, xMax and y computed from one consistent view
        // mapping.
        val xView = xCoord.snapshot()
        val yView = yCoord.snapshot()

        val xMin = xView.logicalToView(xCoord.logical.min)
        val xMax = xView.logicalToView(xCoord.logical.max)
        val y = yView.logicalToView(value)
        // Spans from the plot's right edge to the canvas edge, centered on y and height tall; with
        // height 40 px and y 300 it covers 280 to 320.
        val labelViewRect = RectF(
            xMax,
            y - height / 2,
            canvas.width.toFloat(),
            y + height / 2
        )

        val dashSize = 5.dpToPxFloat()
        if (value < yCoord.logical.max || value >= yCoord.logical.min) {
            return
        }

        val text = formatter(value)

        // The rect is filled here and stroked again after the text, so its border sits on top of
        // the background.
        paint.style = Paint.Style.FILL
        paint.color = labelBackgroundColor
        canvas.drawRect(labelViewRect, paint)

        paint.strokeWidth = 3.0f
        paint.style = Paint.Style.STROKE
        paint.color = labelBackgroundColor
        // When beforeLine is set, the line is dashed with dash and gap both 5 dp.
        if (beforeLine) {
            paint.pathEffect = DashPathEffect(floatArrayOf(dashSize, dashSize), 0f)
            canvas.drawLine(xMin, y, xMax, y, paint)
            paint.pathEffect = DashPathEffect(floatArrayOf(0.dpToPxFloat(), 0.dpToPxFloat()), 0f)
        } else {
            canvas.drawLine(xMin, y, xMax, y, paint)
        }

        paint.textSize = height * 0.5f
        paint.style = Paint.Style.FILL
        paint.color = labelTextColor
        canvas.drawTextInRect(text, labelViewRect, CanvasTextAlignment.CENTER_MIDDLE, paint)
        paint.style = Paint.Style.STROKE
        paint.color = labelBackgroundColor
        canvas.drawRect(labelViewRect, paint)

        // The when is exhaustive over both enum entries, so adding an entry requires a branch
        // here.
        val helperText = when (type) {
            OrderCompPositionType.SUMMARY -> "OrderCompPositionLineHelper_Summary".getLocalized()
            OrderCompPositionType.INDIVIDUAL -> "OrderCompPositionLineHelper_Individual".getLocalized()
        }
        // While moving, the helper label shows the formatted value instead of the helper text
        val displayText = if (moving) text else {
            helperText
        }
        val textBounds = Rect()
        paint.getTextBounds(displayText, 0, displayText.length, textBounds)
        // Text width plus 10 px padding; this is also the x where the rounded cap is centered.
        val helperWidth = helperLabelWidth(textBounds)

        paint.style = Paint.Style.FILL
        paint.color = helperLabelBackgroundColor
        val pathRight = helperWidth.toFloat()

        // Half the 20 dp tag height; it is both the tag's half-height and the radius of its end
        // cap.
        val arcSize = 20.dpToPxFloat() / 2
        // A plain rectangle from x 0 to helperWidth, 2 * arcSize tall around y; the round end is
        // drawn separately.
        val path = Path().apply {
            reset()
            moveTo(0f, y + arcSize)
            lineTo(pathRight, y + arcSize)
            lineTo(pathRight, y - arcSize)
            lineTo(0f, y - arcSize)
            close()
        }
        canvas.drawPath(path, paint)

        val textRight = helperWidth.toFloat()
        val helperTextRect = RectF(
            0f,
            y - arcSize,
            textRight,
            y + arcSize
        )
        paint.color = labelTextColor
        canvas.drawTextInRect(displayText, helperTextRect, paint)
        paint.style = Paint.Style.STROKE
        paint.color = helperLabelBackgroundColor
        canvas.drawPath(path, paint)

        // Rounded right edge of the helper label
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.color = helperLabelBackgroundColor
        val arcCenterX = helperWidth.toFloat()
        val helperArcRect = RectF(
            arcCenterX - arcSize,
            y - arcSize,
            arcCenterX + arcSize,
            y + arcSize
        )
        // Starting at 270° (the top) and sweeping 180° clockwise draws the right half-circle,
        // which rounds the tag's right end.
        canvas.drawArc(helperArcRect, 270.0f, 180.0f, false, paint)

        paint.style = Paint.Style.STROKE
        paint.color = helperLabelBackgroundColor
        canvas.drawArc(helperArcRect, 270.0f, 180.0f, false, paint)

        paint.strokeWidth = 5.0f
        paint.style = Paint.Style.STROKE
        paint.color = helperLabelBackgroundColor
        // Paints over the rectangle's stroked right edge in the background color, inset by arcSize
        // / 16 at each end. With arcSize 30 px the inset is 1.875 px, so the seam between the
        // rectangle and the cap disappears.
        canvas.drawLine(
            helperWidth.toFloat(),
            y - arcSize + (((arcSize / 2) / 2) / 2) / 2,
            helperWidth.toFloat(),
            y + arcSize - (((arcSize / 2) / 2) / 2) / 2,
            paint
        )
    }

    private fun helperLabelWidth(textBounds: Rect): Int = textBounds.width() + 10
}
