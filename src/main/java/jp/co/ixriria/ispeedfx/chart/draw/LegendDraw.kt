/*
 * Draws a legend as stacked fixed-height rows. Title rows sit on a title background. Value rows
 * show a label on the left and, on the right, the current value looked up in values by legendID.
 * Rows stack downward from view.top, and with isSideBySide each LegendTitle starts a new 80 dp
 * wide column. Entries of any other type are not drawn but still take up a row's height. visible
 * turns drawing off entirely.
 */
package jp.co.ixriria.ispeedfx.chart.draw

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import jp.co.ixriria.ispeedfx.chart.Legend
import jp.co.ixriria.ispeedfx.chart.LegendTitle
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.foundation.extension.getIllegalValueString

class LegendDraw(val view: View, val isSideBySide: Boolean = false) : Drawable {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val titleFGColor = Env.chartSkinColor("LegendTitleColor")
    val titleBGColor = Env.chartSkinColor("LegendTitleBackgroundColor")
    val valueBGColor = Color.argb(0xC0,0x11,0x11,0x99)
    val color = 0xC0111199
    val keyWidth = dpToPxFloat(40).toInt()
    val left = dpToPx(2)
    val width = dpToPx(80)
    val lineHeight = dpToPxFloat(13)
    /**
     * Mixed list of Legend and LegendTitle entries, drawn in list order.
     */
    val legends: MutableList<Any> = mutableListOf()
    /**
     * Display strings keyed by legendID; a missing key shows getIllegalValueString() instead.
     */
    val values: MutableMap<String, String> = mutableMapOf()
    var visible: Boolean = true

    override fun draw(canvas: Canvas) {
        if (!visible) return

        var columnIndex = -1 // Int
        var offsetLeft = 0  // Int
        var offsetRight = 0 // Int

        val width = this.width
        paint.textSize = lineHeight * 0.7f
        var offset = view.top
        legends.forEach { item ->
            // side by side: each title starts a new column at the top
            if (isSideBySide && item is LegendTitle){
                // columnIndex starts at -1, so the first title lands in column 0 with no shift,
                // and the third title shifts everything by 2 * width.
                columnIndex++
                offsetLeft = columnIndex * width
                offsetRight = columnIndex * width
                // Columns after the first restart at y 0 instead of view.top.
                if (columnIndex >= 1) offset = 0
            }
            val height = lineHeight.toInt()

            when{
                item is Legend -> {
                    paint.color = valueBGColor
                    canvas.drawRect(Rect(left + offsetLeft, offset, width + offsetLeft , offset + height), paint)
                    // The key area runs from left to keyWidth within the current column.
                    val r = Rect(left + offsetLeft, offset, keyWidth + offsetRight, offset + height)
                    paint.color = item.strokeStyle?.strokeColor ?: titleFGColor
                    drawTextInRect(canvas, item.label, r, CanvasTextAlignment.LEFT_MIDDLE, paint)
                    // The value area runs from keyWidth to width - left, then both edges move by
                    // the column offset.
                    r.left = keyWidth
                    r.right = this.width - left
                    r.left += offsetLeft
                    r.right += offsetLeft
                    drawTextInRect(canvas, (values[item.legendID] ?: getIllegalValueString()), r, CanvasTextAlignment.RIGHT_MIDDLE, paint)
                }
                (item is LegendTitle) -> {
                    val r = Rect(left + offsetLeft, offset, width + offsetLeft, offset + height)
                    paint.color = titleBGColor
                    canvas.drawRect(r, paint)
                    paint.color = titleFGColor
                    drawTextInRect(canvas,item.title,r,CanvasTextAlignment.LEFT_MIDDLE,paint)
                }
            }
            offset += height
        }
    }
}
