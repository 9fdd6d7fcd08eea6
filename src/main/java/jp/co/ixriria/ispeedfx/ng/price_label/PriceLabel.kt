/*
 * Base view that holds a price, its tick direction and three skin colors, and leaves the drawing
 * to subclasses through onDrawPrice. setPrice stores the value, passes it to a PriceParts splitter
 * for subclasses to read, and invalidates only when the value or the direction changed. onDraw
 * reloads the colors from the app preference and the skin before each draw, so
 * updatePaintIndicatorColor gives current colors only when called from inside onDrawPrice.
 */
package jp.co.ixriria.ispeedfx.ng.price_label

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.PriceParts
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.TickIndicator
import jp.co.ixriria.ispeedfx.ng.NG

abstract class PriceLabel : View {

    var price: Double = Double.NaN
        private set

    protected val pricePart = PriceParts()

    var indicator: TickIndicator = TickIndicator.NEUTRAL
        private set

    /**
     * Kept in step with pricePart so the split parts use the same number of decimals.
     */
    var decimalDigits: Int = 0
        set(value) {
            field = value
            pricePart.decimalDigits = value
        }

    protected var negativeColor: Int = 0
        private set

    protected var neutralColor: Int = 0
        private set

    protected var positiveColor: Int = 0
        private set

    var useAutoIndicator: Boolean = false

    protected val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    fun setPrice(price: Double, indicator: TickIndicator = TickIndicator.NEUTRAL) {
        var newIndicator = indicator
        // Auto direction needs both the old and the new price. For example, 101.5 after 101.2
        // gives UP, while the first price after NaN keeps the indicator that was passed in.
        if (this.useAutoIndicator &&
                !this.price.isNaN() &&
                !price.isNaN()) {
            if (this.price < price) newIndicator = TickIndicator.UP
            if (price < this.price) newIndicator = TickIndicator.DOWN
        }

        // NaN never equals NaN, so setting NaN over NaN counts as a change and always redraws.
        val sameDate = this.price == price
        val sameIndicator = this.indicator == newIndicator

        if (! sameDate) {
            this.pricePart.price = price
        }

        if (! (sameDate && sameIndicator)) {
            this.price = price
            this.indicator = newIndicator
            this.invalidate()
        }
    }

    fun clearPrice() {
        this.setPrice(Double.NaN, TickIndicator.NEUTRAL)
    }

    fun updatePaintIndicatorColor() {
        // 価格に応じて描画カラーを変更
        this.paint.color = when (this.indicator) {
            TickIndicator.UP -> this.positiveColor
            TickIndicator.DOWN -> this.negativeColor
            else -> this.neutralColor
        }
    }

    abstract fun onDrawPrice(canvas: Canvas)

    override fun onDraw(canvas: Canvas) {
        // The preference picks a color pair: the first entry is used for rises and the second for
        // falls.
        val skinColor: Pair<Int, Int> = NG.COLORS[App.preferences.color]
        this.positiveColor = skinColor.first
        this.negativeColor = skinColor.second
        this.neutralColor = Skin.neutral

        this.onDrawPrice(canvas)
    }
}
