/*
 * A one-by-two rate box panel draws everything itself in onDraw, below the currency pair drawn by
 * drawCurrencyPair. The area from contentAreaY to the bottom is split into bands: bid and ask
 * three-part prices on top, and below the center line the bid high, ask low and bid change, each
 * next to a mark. All sizes come from the content height. For example, with height 200 and
 * contentAreaY 40, contentsHeight is 160, centerY is 120 and priceHeight is 40, so the lower rows
 * span 120–160 and 160–200.
 */
package jp.co.ixriria.ispeedfx.mypage.panel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.mypage.MyPageItem
import jp.co.ixriria.ispeedfx.ng.drawDiffMark
import jp.co.ixriria.ispeedfx.ng.drawHighMark
import jp.co.ixriria.ispeedfx.ng.drawLowMark
import jp.co.ixriria.ispeedfx.ng.drawThreePartPrice
import jp.co.ixriria.ispeedfx.ng.symbol

class MyPageRateBoxView : MyPageBaseRateView {

    class Item : MyPageItem() {

        override val title: String
            get() = "MyPageRateBox".localized

        override val siteCatalyst: String
            get() = "rateBox"

        override val gxSize: Int
            get() = 1
        override val gySize: Int
            get() = 2
        override val layoutID: Int
            get() = R.layout.mypage_item_rate_box
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawCurrencyPair(canvas)

        // sym is null when there is no currencyPairCode or symbol yields none.
        val sym = currencyPairCode?.let { symbol(it) }
        val contentsTop = contentAreaY
        val contentsHeight = getHeight() - contentsTop
        val centerY = contentsTop + contentsHeight / 2
        val priceHeight = contentsHeight / 4

        val w = getWidth()
        val centerX = w / 2

        // Below the center, the text rects start one priceHeight to the right of their mark
        // column.
        val lowRect = Rect(priceHeight, centerY, centerX, centerY + priceHeight)
        val diffRect = Rect(centerX + priceHeight, centerY, w, centerY + priceHeight)
        val highRect = Rect()

        // Prices are drawn only when a price has arrived; the marks below are always drawn
        if (price != null) {
            // With a price but no symbol, this returns before the marks below are drawn, so they
            // are skipped too.
            if (sym == null) return
            val dd = sym.decimalDigits

            highRect.left = 0
            highRect.right = centerX
            // Prices take a band from 5% to 45% of the content height; for 160 that is 48 to 72
            // below contentsTop. Bid is drawn in the left half.
            highRect.top = contentsTop + contentsHeight / 20
            highRect.bottom = contentsTop + contentsHeight * 45 / 100
            canvas.drawThreePartPrice(highRect, price!!.bidClose, dd, price!!.bidIndicator, paint)

            // Ask reuses the same band in the right half.
            highRect.left = highRect.right
            highRect.right = w
            canvas.drawThreePartPrice(highRect, price!!.askClose, dd, price!!.askIndicator, paint)

            lowRect.left = priceHeight
            lowRect.right = centerX
            lowRect.top = centerY
            lowRect.bottom = centerY + priceHeight

            paint.color = Skin.neutral
            // The shared paint is switched to neutral color at 70% of priceHeight for the smaller
            // values.
            paint.textSize = priceHeight * 0.7f

            // The upper left row shows bidHigh and the row under it shows askLow, down to the view
            // bottom.
            canvas.drawTextInRect(sym.formatPrice(price!!.bidHigh), lowRect, paint)

            lowRect.top = lowRect.bottom
            lowRect.bottom = height
            canvas.drawTextInRect(sym.formatPrice(price!!.askLow), lowRect, paint)

            diffRect.left = centerX + priceHeight
            diffRect.right = w
            diffRect.top = centerY
            diffRect.bottom = centerY + priceHeight

            // The bid close change goes in the right column's upper row.
            canvas.drawTextInRect(sym.formatPrice(price!!.bidCloseChange), diffRect, paint)
        }

        // The marks sit in square columns priceHeight wide: high and low at the left edge, diff
        // starting at centerX. Each is drawn with factor 0.3f and the current paint.
        lowRect.left = 0
        lowRect.right = priceHeight
        lowRect.top = centerY
        lowRect.bottom = centerY + priceHeight

        canvas.drawHighMark(lowRect, 0.3f, paint)

        lowRect.top = lowRect.bottom
        lowRect.bottom = height
        canvas.drawLowMark(lowRect, 0.3f, paint)

        diffRect.left = centerX
        diffRect.right = centerX + priceHeight
        diffRect.top = centerY
        diffRect.bottom = centerY + priceHeight

        canvas.drawDiffMark(diffRect, 0.3f, paint)
    }
}
