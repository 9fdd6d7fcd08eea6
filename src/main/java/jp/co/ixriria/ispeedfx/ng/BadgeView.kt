/*
 * Custom view that draws a red filled circle with a short white label centred in it. The circle's
 * size comes from the smaller side of the view. Nothing is drawn while badge is null or zero. The
 * circle and the text share one Paint, so the text pass reuses the FILL style set for the circle
 * and only changes the size and colour.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import jp.co.ixriria.ispeedfx.foundation.extension.ColorFactory
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import kotlin.math.min

class BadgeView : View {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var badge: Int? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes)


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val badge = this.badge ?: return
        if (badge == 0) return

        // Single digits are shown as is, 999 as "!", anything else as "N"
        val string = if (badge < 10) {
            // Negative values are also below 10 and are shown with their minus sign, e.g. -3.
            badge.toString()
        } else if (badge == 999) {
            "!"
        } else {
            "N"
        }

        // For a 100×60 view, r = 30 and the centre is (50, 30); the text size below becomes 42.
        val r = min(width, height) / 2.0f
        val cx = width / 2.0f
        val cy = height / 2.0f

        paint.also {
            it.style = Paint.Style.FILL
            it.color = ColorFactory.fromString("FF4545")
        }
        canvas.drawCircle(cx, cy, r, paint)

        paint.also {
            it.textSize = r * 1.4f
            it.color = Color.WHITE
        }

        // The text is fitted into the circle's bounding square, from (cx−r, cy−r) to (cx+r, cy+r).
        canvas.drawTextInRect(string, RectF(cx - r, cy - r, cx + r, cy + r), paint)
    }
}
