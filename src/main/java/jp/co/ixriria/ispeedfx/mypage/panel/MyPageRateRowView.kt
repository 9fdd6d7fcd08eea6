/*
 * Draws a two-by-one My Page panel that shows the bid and ask prices for a currency pair, together
 * with the spread, the day change, the bid high and the ask low. The base view draws the currency
 * pair in a 100 dp strip on the left. This view lays the price area out to the right of that
 * strip. The top two thirds of the area hold the bid and ask prices. The bottom third is split
 * into three columns, and each column starts with a square mark followed by its value. The shared
 * paint keeps its colour and text size from one draw call to the next, so the order of the drawing
 * steps matters.
 */
package jp.co.ixriria.ispeedfx.mypage.panel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.calcSpread
import jp.co.ixriria.ispeedfx.mypage.MyPageItem
import jp.co.ixriria.ispeedfx.ng.drawDayDiffMark
import jp.co.ixriria.ispeedfx.ng.drawHighMark
import jp.co.ixriria.ispeedfx.ng.drawLowMark
import jp.co.ixriria.ispeedfx.ng.drawThreePartPrice
import jp.co.ixriria.ispeedfx.ng.symbol

class MyPageRateRowView : MyPageBaseRateView {

    /**
     * Panel descriptor that supplies the localized title, the tracking key and the row layout for
     * this panel.
     */
    class Item : MyPageItem() {
        override val title: String
            get() = getLocalized("MyPageRateRow")

        override val siteCatalyst: String
            get() = "rateRow"

        /**
         * Together with gySize, this makes the panel two grid units wide and one grid unit tall.
         */
        override val gxSize: Int
            get() = 2

        override val gySize: Int
            get() = 1

        override val layoutID: Int
            get() = R.layout.mypage_item_rate_row
    }

    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        drawCurrencyPair(canvas)
        val priceRectWidthRightPart = width - dpToPx(100)
        val priceRectWidthLeftPart = dpToPx(100)
        val priceRectHeightUpperPart = height * 2 / 3
        val priceRectHeightLowerPart = height / 3
        // Despite its name, this is one third of the price area. For example, a 500 px width with
        // dpToPx(100) = 200 gives columns 100 px wide, starting at 200, 300 and 400.
        val priceRectQuartarWidth = (width - priceRectWidthLeftPart) / 3

        val priceRect = Rect()
        price?.let {
            // Because let is inline, this return exits onDraw itself, so the marks below are
            // skipped when no symbol is found. When price is null, the marks are still drawn.
            val pairSymbol = symbol(it.currencyPairCode) ?: return
            val decimalDigits = pairSymbol.decimalDigits
            priceRect.left = priceRectWidthLeftPart
            priceRect.top = 0
            priceRect.right = priceRectWidthLeftPart + priceRectWidthRightPart / 2
            priceRect.bottom = priceRectHeightUpperPart
            canvas.drawThreePartPrice(priceRect, it.bidClose, decimalDigits, it.bidIndicator, paint)

            // The ask rect starts where the bid rect ended, so after this line priceRect.left
            // holds the bid/ask boundary used to centre the spread badge.
            priceRect.left = priceRect.right
            priceRect.right = width
            canvas.drawThreePartPrice(priceRect, it.askClose, decimalDigits, it.askIndicator, paint)

            // Spread badge centered on the boundary between bid and ask
            val spreadRectWidth = dpToPx(35)
            val spreadRectHeight = priceRectHeightUpperPart / 2 - dpToPx(2)
            // The badge is dpToPx(35) wide and centred on the boundary. Its top sits 2 dp down and
            // its bottom sits 2 dp above the middle of the upper band.
            val spreadRect = Rect(priceRect.left - spreadRectWidth / 2, dpToPx(2), priceRect.left + spreadRectWidth / 2, spreadRectHeight)
            paint.color = Skin.demiLightBG
            canvas.drawRect(spreadRect, paint)
            val spreadStr = it.calcSpread(decimalDigits).format(1)
            paint.textSize = spreadRectHeight * 0.7F
            paint.color = Skin.demiLight
            canvas.drawTextInRect(spreadStr, spreadRect, paint)
            // The colour is still demiLight here, so the day-change text is drawn in the spread
            // text colour.
            paint.textSize = priceRectHeightLowerPart * 0.7F

            // Each lower-row text rect starts one lower-row height (the mark's width) past its
            // column start, which leaves room for its mark.
            priceRect.left = priceRectWidthLeftPart + priceRectHeightLowerPart
            priceRect.top = priceRectHeightUpperPart
            priceRect.right = priceRectWidthLeftPart + priceRectQuartarWidth
            priceRect.bottom = height
            canvas.drawTextInRect(pairSymbol.formatPrice(it.bidCloseChange), priceRect, paint)

            paint.color = Skin.neutral
            priceRect.left = priceRectWidthLeftPart + priceRectQuartarWidth + priceRectHeightLowerPart
            priceRect.top = priceRectHeightUpperPart
            priceRect.right = priceRectWidthLeftPart + priceRectQuartarWidth * 2
            priceRect.bottom = height
            canvas.drawTextInRect(pairSymbol.formatPrice(it.bidHigh), priceRect, paint)

            priceRect.left = priceRectWidthLeftPart + priceRectQuartarWidth * 2 + priceRectHeightLowerPart
            priceRect.top = priceRectHeightUpperPart
            priceRect.right = priceRectWidthLeftPart + priceRectQuartarWidth * 3
            priceRect.bottom = height
            canvas.drawTextInRect(pairSymbol.formatPrice(it.askLow), priceRect, paint)
        }
        // This rect extends one lower-row height on each side of the strip boundary, so the
        // day-diff mark straddles the edge of the left part.
        val markRect = Rect(priceRectWidthLeftPart - priceRectHeightLowerPart, priceRectHeightUpperPart,
                priceRectWidthLeftPart + priceRectHeightLowerPart, height)
        canvas.drawDayDiffMark(markRect, 0.3F, paint)
        markRect.left = priceRectWidthLeftPart + priceRectQuartarWidth
        markRect.top = priceRectHeightUpperPart
        markRect.right = priceRectWidthLeftPart + priceRectQuartarWidth + priceRectHeightLowerPart
        markRect.bottom = height
        canvas.drawHighMark(markRect, 0.3F, paint)

        markRect.left = priceRectWidthLeftPart + priceRectQuartarWidth * 2
        markRect.top = priceRectHeightUpperPart
        markRect.right = priceRectWidthLeftPart + priceRectQuartarWidth * 2 + priceRectHeightLowerPart
        markRect.bottom = height
        canvas.drawLowMark(markRect, 0.3F, paint)
    }
}
