/*
 * Draws a red circular badge over the upper right of a button when a positive count is set. It
 * shows the count itself for 1 to 9 and "N" for 10 or more.
 */
package jp.co.ixriria.ispeedfx.menu

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.Button
import jp.co.ixriria.ispeedfx.foundation.extension.ColorFactory
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect

class MenuNotifyButton : Button {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int,
                defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Setting the count triggers a redraw; null, zero or a negative count hides the badge.
     */
    var badge: Int? = null
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val b = badge
        if (b == null || b <= 0) {
            return
        }

        val text = when {
            1 <= b && b <= 9 -> b.toString()
            b >= 10 -> "N"
            else -> ""
        }

        // Example for a 100 by 40 px button: r = 8, cx = 87 and cy = 13 with integer division, and
        // the text size becomes 12.8.
        val w = this.getWidth()
        val h = this.getHeight()
        val r = h / 5
        val cx = w * 7 / 8
        val cy = h / 3
        val ptSz = paint.textSize

        paint.setColor(ColorFactory.fromString("FF4545"))
        paint.setStyle(Paint.Style.FILL)
        canvas.drawCircle(cx.toFloat(), cy.toFloat(), r.toFloat(), paint)

        paint.setColor(Color.WHITE)
        paint.setTextSize(r * 1.6f)
        val textBounds = Rect(cx-r, cy-r, cx+r, cy+r)
        canvas.drawTextInRect(text, textBounds, paint)

        // Restores the text size, because the button's own paint also draws its label.
        paint.setTextSize(ptSz)
    }
}
