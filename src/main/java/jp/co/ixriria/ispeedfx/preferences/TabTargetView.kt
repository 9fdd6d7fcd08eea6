/*
 * Draws tabCount equal squares side by side across the width, inset by marginX on each side and
 * centred vertically. The square at highlightIndex is filled with the active drop-target color.
 * getIndexAtPoint maps a point in parent coordinates to a square index, and getPointAtIndex maps
 * an index back to a position. Setting highlightIndex redraws the view straight away.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.util.AttributeSet
import android.view.View
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.getSkinColor

class TabTargetView : View {

    var highlightIndex: Int? = null
        set(value) {
            field = value
            invalidate()
        }

    private val tabBorderColor = getSkinColor("EditTabDropTargetBorderColor")
    private val dropTargetBackgroundColor = getSkinColor("EditTabDropTargetBackgroundColor")
    private val activeDropTargetBackgroundColor = getSkinColor("EditTabActiveDropTargetBackgroundColor")

    var tabCount: Int = 6
    var marginX = 10.dpToPxFloat()

    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)


        paint.strokeWidth = 1.0f
        // For example, with width 620, marginX 10 and tabCount 6, w is (620 - 20) / 6 = 100, and
        // with height 160 y is (160 - 100) / 2 = 30.
        val w = (width.toFloat() - marginX * 2) / tabCount
        val y = (height.toFloat() - w) / 2

        paint.strokeWidth = 2.dpToPxFloat()
        paint.color = Color.DKGRAY

        for (index in (0 until tabCount)) {

            val x = marginX + index * w

            paint.style = Paint.Style.FILL

            paint.color = if (highlightIndex == index) activeDropTargetBackgroundColor else dropTargetBackgroundColor
            // The fill and the border are drawn over the same rect, so the border sits on top of
            // the fill.
            canvas.drawRect(x, y, x + w, y + w, paint)

            paint.color = tabBorderColor
            paint.style = Paint.Style.STROKE
            canvas.drawRect(x, y, x + w, y + w, paint)

        }
    }

    fun getIndexAtPoint(point: Point): Int? {

        // The point is expected in the parent's coordinates, and subtracting left and top makes it
        // local to this view.
        val px = point.x - left
        val py = point.y - top

        // Integer division truncates here, so w can be slightly smaller than the float width used
        // in onDraw. tabCount must be above 0, or the division throws.
        val w = (width - marginX.toInt() * 2) / tabCount
        val y = (height - w) / 2
        // For example, with px 250, marginX 10 and w 100, ix is (250 - 10) / 100 = 2.
        val ix = if (px < marginX.toInt()) -1 else (px - marginX.toInt()) / w


        App.print("ix=" + ix)

        // The vertical hit range reaches 0.75 * w above the squares. With y 30 and w 100, py is
        // accepted from -45 up to 130.
        if (py < y - w * 0.75 || y + w < py || ix < 0 || tabCount <= ix) {

            if (py < y - w * 0.75 || y + w < py) {
                App.print(" ---> y out of range (py=$py y=$y y+w=${y + w}")
            } else if (ix < 0) {
                App.print(" ---> ix < 0")
            } else if (tabCount <= ix) {
                App.print(" ---> tabCount <= ix")
            }

            return null
        }

        return ix
    }

    fun getPointAtIndex(index: Int): Point {
        val w = (width - marginX.toInt() * 2) / tabCount

        val x = marginX + index * w

        // The x is the square's left edge and the y is the view's top, not the square's top, both
        // in parent coordinates.
        return Point(x.toInt() + left, top)
    }
}
