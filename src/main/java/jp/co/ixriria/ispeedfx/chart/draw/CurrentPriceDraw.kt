/*
 * Draws a horizontal current-price line across the canvas that ends in an arrow-shaped label
 * showing the price text at the right edge. The y position comes from a snapshot of the Y
 * coordinate. The same Paint and Path are reused on every draw and reconfigured before each shape.
 */
package jp.co.ixriria.ispeedfx.chart.draw

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.getSkinColor
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect

class CurrentPriceDraw(val xCoord: Coordinate.X, val yCoord: Coordinate.Y): Drawable {

    /**
     * Price used for placement, paired with the text shown in the label; null hides the whole
     * drawing.
     */
    var value: Pair<Double, String>? = null

    private var labelTextColor: Int = getSkinColor("MiniChartCurrentPriceForegroundColor")
    private var labelBackgroundColor: Int = getSkinColor("MiniChartCurrentPriceBackgroundColor")
    private val labelWidth: Float = dpToPxFloat(50)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    override fun draw(canvas: Canvas) {
        val value = this.value ?: return
        if (value.first < yCoord.logical.max || value.first >= yCoord.logical.min) return

        val y = yCoord.snapshot().logicalToView(value.first)
        val width = canvas.width.toFloat()
        val painter = paint
        // Half of a 20 dp label height: the label spans y - margin to y + margin, and the arrow
        // tip sits margin px left of its body.
        val margin = dpToPxFloat(20) / 2

        // The line stops where the labelWidth-wide label area begins at the right edge.
        val right = width - labelWidth
        painter.style = Paint.Style.FILL
        painter.color = labelBackgroundColor
        painter.strokeWidth = 2f
        canvas.drawLine(0F, y, right, y, painter)
        // Arrow-shaped label pointing at the price line
        path.reset()
        path.moveTo(right, y)
        path.lineTo(right + margin, y - margin)
        path.lineTo(width, y - margin)
        path.lineTo(width, y + margin)
        path.lineTo(right + margin, y + margin)
        path.close()
        canvas.drawPath(path, painter)
        val rect = RectF(right + margin, y - margin, width, y + margin)

        painter.color = labelTextColor
        // Text is half the label height, so 10 dp worth of pixels for the 20 dp label.
        painter.textSize = rect.height() * 0.5f

        drawTextInRect(canvas, value.second, rect, CanvasTextAlignment.LEFT_MIDDLE, painter)
    }
}
