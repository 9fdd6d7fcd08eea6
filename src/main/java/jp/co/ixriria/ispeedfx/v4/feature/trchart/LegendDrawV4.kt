/*
 * Draws a chart legend onto a Canvas as rows of one line height, walking legends in order. A
 * Legend row gets a background bar, its label on the left in its stroke colour, and its value from
 * values (keyed by legendID) right-aligned; a LegendTitle row gets a title bar. With isSideBySide,
 * each LegendTitle opens a new column shifted right by width per group. Callers fill legends and
 * values before draw, and setting visible to false skips drawing.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import jp.co.ixriria.ispeedfx.chart.Legend
import jp.co.ixriria.ispeedfx.chart.LegendTitle
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment
import jp.co.ixriria.ispeedfx.chart.draw.Drawable
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.foundation.extension.getIllegalValueString

class LegendDrawV4(
    val view: View,
    val isSideBySide: Boolean = false,
) : Drawable {

    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var titleFGColor = Env.chartSkinColor("LegendTitleColor")
    var titleBGColor = Color.parseColor("#6619191C")
    var valueBGColor = Color.parseColor("#6619191C")

    val color = 0xC0111199

    val keyWidth = 40.dpToPxFloat().toInt()
    val left = 2.dpToPx()
    val width = 80.dpToPx()
    val lineHeight = 13.dpToPxFloat()
    /**
     * Only Legend and LegendTitle entries are drawn, but every entry, of any type, moves the next
     * row down by one line.
     */
    val legends = mutableListOf<Any>()
    val values: MutableMap<String, String> = mutableMapOf()

    var visible = true

    override fun draw(canvas: Canvas) {
        if (!visible) return

        var wSpacingTotal = 0 // key column offset of the current group
        var hSpacingTotal = 0 // value column offset of the current group
        var nGroup   = -1

        // Text size is 70% of the row height so labels fit inside each row rectangle.
        paint.setTextSize( lineHeight * 0.7f )

        var y = view.getTop()

        for( o in legends )
        {
            if( isSideBySide && o is LegendTitle)   // Set different pitch for new side
            {
                nGroup = nGroup + 1                      // The next item starts with nGroup=0
                // Group n is shifted n times the column width, e.g. group 1 moves values and keys
                // by 80dp.
                hSpacingTotal = width     * nGroup
                wSpacingTotal = width    * nGroup
                if( nGroup >= 1 ) y = 0              // later groups start again at the top
            }

            // Row height is lineHeight truncated to whole pixels, and y advances by this after
            // every entry.
            val vSpace = lineHeight.toInt()

            "" + vSpace.toString() + " " + values.size

            if (o is Legend) {
                val legend = o as Legend

                paint.color = valueBGColor
                canvas.drawRect(
                    Rect(left + hSpacingTotal, y, width + hSpacingTotal, y + vSpace),
                    paint
                )

                val rect = Rect(left + hSpacingTotal, y, keyWidth + wSpacingTotal, y + vSpace)
                // Labels fall back to the title colour when the legend has no stroke style.
                paint.color = legend.strokeStyle?.strokeColor ?: titleFGColor

                drawTextInRect(
                    canvas,
                    legend.label,
                    rect,
                    TextAlignment.LEFT_MIDDLE,
                    paint
                )
                // The value rect runs from keyWidth to width minus left, then shifts by the group
                // offset, so in group 1 it spans 120dp to 158dp.
                rect.left = keyWidth
                rect.right = this.width - left
                rect.left += hSpacingTotal
                rect.right += hSpacingTotal

                // Legends with no entry in values show the getIllegalValueString text instead.
                val text = values.get(legend.legendID) ?: getIllegalValueString()

                drawTextInRect(
                    canvas,
                    text,
                    rect,
                    TextAlignment.RIGHT_MIDDLE,
                    paint
                )
            }
            else if (o is LegendTitle)
            {
                val legendTitle = o as LegendTitle

                val rect = Rect(left + hSpacingTotal, y, width + hSpacingTotal, y + vSpace)
                paint.color = titleBGColor
                canvas.drawRect(rect, paint)
                paint.color = titleFGColor
                drawTextInRect(canvas, legendTitle.title, rect, TextAlignment.LEFT_MIDDLE, paint)
            }
            y += vSpace
        }
    }
}
