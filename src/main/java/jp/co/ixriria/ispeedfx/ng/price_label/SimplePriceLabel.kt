/*
 * Draws the three PriceParts pieces side by side, sized from the view height. A small left part is
 * right-aligned against a fixed slot, a large center part is centered in that slot, and a medium
 * right part follows it. Only the center part takes the up/down color.
 */
package jp.co.ixriria.ispeedfx.ng.price_label

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import jp.co.ixriria.ispeedfx.foundation.extension.getTextBounds
import kotlin.math.max

class SimplePriceLabel : PriceLabel {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onDrawPrice(canvas: Canvas) {
        val first = this.pricePart.leftPart
        val second = this.pricePart.centerPart
        val third = this.pricePart.rightPart
        val fSize = width.toFloat()
        val sSize = height.toFloat()
        // Left offset that roughly centers the group. For example, width 400 and height 100 give
        // 100, the slot spans x 180 to 280, and the right part starts at 280.
        var widthUnit = max((fSize / 2) - sSize, 0F)

        val thirdWidth = 0.8F * sSize
        val surplusWidth = 1F * sSize

        var rect = Rect()

        paint.style = Paint.Style.FILL
        paint.color = this.neutralColor

        paint.textSize = 0.35F * sSize
        rect = paint.getTextBounds(first)
        var x1 = widthUnit + thirdWidth - rect.width()
        // This works out to height minus the text's bottom minus 20% of the height, so every
        // part's glyphs end on the same line, e.g. baseline 80 for a height of 100.
        var y1 = sSize - rect.height() - rect.top - (sSize * 0.2).toInt()
        canvas.drawText(first, x1, y1, paint)

        paint.textSize = 0.55F * sSize
        rect = paint.getTextBounds(third)
        x1 = widthUnit + thirdWidth + surplusWidth
        y1 = sSize - rect.height() - rect.top - (sSize * 0.2).toInt()
        canvas.drawText(third, x1, y1, paint)


        paint.textSize = 0.75F * sSize

        rect = paint.getTextBounds(second)
        x1 = widthUnit + thirdWidth + (surplusWidth - rect.width()) / 2
        y1 = sSize - rect.height() - rect.top - (sSize * 0.2).toInt()
        // Applied last so only the center part gets the indicator color; the neutral assignment
        // above restores the color on the next draw.
        this.updatePaintIndicatorColor()
        canvas.drawText(second, x1, y1, paint)
    }
}
