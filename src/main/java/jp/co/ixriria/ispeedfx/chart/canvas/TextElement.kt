/*
 * Draws text items on a canvas, placing each at its logical point mapped to view coordinates and
 * shifted by its measured size to meet the chosen alignments.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat

class TextElement : Element {
    var items: Array<TextElementItem>
    var color: Int = 0
    var alignment: Int = TextAlignment.LEFT
    var verticalAlignment: Int = TextAlignment.TOP

    constructor(items: Array<TextElementItem>) : super() {
        this.items = items
    }

    constructor(item: TextElementItem) : this(arrayOf(item))

    constructor(text: String, x: Double, y: Double, width: Double, height: Double) : this(arrayOf(TextElementItem(text, x, y, width, height)))

    /**
     * Leaves the shared paint in fill style with this element's color and a text size from
     * dpToPxFloat(11).
     */
    override fun draw(canvas: Canvas, paint: Paint, viewPort: ViewPort) {
        paint.style = Paint.Style.FILL
        paint.color = color
        paint.textSize = dpToPxFloat(11)

        for (item in items) {
            val base = viewPort.logicalToViewCoord(item.x, item.y)
            var width = 0f
            var height = 0f
            // Text is measured unless the pair is LEFT/BOTTOM. There width and height stay 0,
            // so the baseline sits at the point itself.
            if (alignment != TextAlignment.LEFT || verticalAlignment != TextAlignment.BOTTOM) {
                val bounds = Rect()
                paint.getTextBounds(item.text, 0, item.text.length, bounds)
                width = bounds.width().toFloat()
                height = bounds.height().toFloat()
            }
            // Alignments are compared with ==, not the bit tests, so combined values such as
            // LEFT_MIDDLE match no branch and act like LEFT or BOTTOM.
            if (alignment == TextAlignment.CENTER) {
                base.x -= width / 2
            } else if (alignment == TextAlignment.RIGHT) {
                base.x -= width
            }
            // Canvas y grows downward, so TOP lowers the baseline by the text height: bounds 40x10
            // at (100, 50) with RIGHT and TOP draw at (60, 60).
            if (verticalAlignment == TextAlignment.MIDDLE) {
                base.y += height / 2
            } else if (verticalAlignment == TextAlignment.TOP) {
                base.y += height
            }
            canvas.drawText(item.text, base.x, base.y, paint)
        }
    }
}
