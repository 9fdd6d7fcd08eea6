/*
 * Fills a list header with column titles taken from an InquiryRowView. Both tap callbacks do
 * nothing. Each title is centred in a slot whose share of the header width comes from columnWidth.
 */
package jp.co.ixriria.ispeedfx.account

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment
import jp.co.ixriria.ispeedfx.foundation.IndexPath
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.ColorFactory
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.inquiry.InquiryRowView
import jp.co.ixriria.ispeedfx.ng.ListHeaderView

class PlInfoHeaderListener(private val rowView: InquiryRowView) : ListHeaderView.Listener {

    override fun onTapListHeader() {}

    override fun onTapAllSelect() {}

    /**
     * Changes the caller's paint (size, white colour, fill) and leaves it that way. columnWidth is
     * read as a fraction of the width: with width 300 and fractions 0.4 and 0.6, the slots span
     * 0–120 and 120–300.
     */
    override fun onDrawExtra(canvas: Canvas, rect: RectF, paint: Paint) {
        val height = rect.height()
        val width = rect.width()

        paint.textSize = dpToPxFloat(13)
        paint.color = ColorFactory.fromString("ffffff")
        paint.style = Paint.Style.FILL

        val columns = rowView.numberOfColumns()
        var left = 0f


        val top = rect.top.toInt()

        for (col in 0 until columns) {
            val w = rowView.columnWidth(col)
            // Keeps 2 dp clear at the bottom of the header.
            val canvasHeight: Int = ((height - dpToPxFloat(2)) / 1).toInt()

            // Truncates left and right to whole pixels separately. The title defaults to "" when
            // null.
            val canvasRect = Rect((left * width).toInt(), 0, (w * width).toInt() + (left * width).toInt(), 0)
            val title = rowView.title(IndexPath(col, 0)) ?: ""

            canvasRect.top = top
            canvasRect.bottom = canvasHeight + top
            canvas.drawTextInRect(title, canvasRect, CanvasTextAlignment.CENTER_MIDDLE, paint)

            left += w
        }
    }

}
