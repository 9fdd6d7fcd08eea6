/*
 * Draws one price row straight onto the canvas: bid and ask prices side by side, a spread badge
 * centred above the line between them, and a strip of day change, bid high and ask low values
 * below. The base class setters call the hooks here, and each hook just invalidates, so all price
 * drawing happens in onDraw. The symbol hook also fills the flag and name child views, which sit
 * in the left currencyPairWidth strip. The rest of the width is split into a top two thirds for
 * prices and a bottom third for indicators.
 */
package jp.co.ixriria.ispeedfx.market

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.setMarginWithRatio
import jp.co.ixriria.ispeedfx.fxapi.calcSpread
import jp.co.ixriria.ispeedfx.ng.drawDayDiffMark
import jp.co.ixriria.ispeedfx.ng.drawHighMark
import jp.co.ixriria.ispeedfx.ng.drawLowMark
import jp.co.ixriria.ispeedfx.ng.drawThreePartPrice
import jp.co.ixriria.ispeedfx.ng.Symbol
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.parts.NationalFlagPairItem
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment

public class PriceDetailRow : PriceListRow {

    /**
     * One Paint is shared by every drawing step, and steps set color and textSize as they go, so a
     * step keeps whatever the step before it left unless it sets them itself.
     */
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Horizontal space left for the flag and name views; all drawing in onDraw starts at this x.
     */
    var currencyPairWidth = dpToPx(60)

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Buy/sell ratio is not shown in this row, so there is nothing to redraw.
     */
    override fun onUpdateRatio() {
    }

    override fun onUpdateSymbol() {
        symbol?.let {
            findViewById<NationalFlagPairItem>(R.id.national_flag_pair)?.setSymbol(it)
            // Flag visibility is checked again against the preference each time the symbol
            // changes.
            findViewById<NationalFlagPairItem>(R.id.national_flag_pair)?.visibility =
                if (App.preferences.isDisplayCountryFlags) View.VISIBLE else View.GONE
            findViewById<AppCompatTextView>(R.id.currency_pair_name)?.text = it.name
        }

        invalidate()
    }

    override fun onUpdatePrice() {
        invalidate()
    }

    override fun onClear() {
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val price = price
        // The symbol is looked up again from the code; if there is none, nothing is drawn, not
        // even the placeholders.
        val symbol = symbol(this.currencyPairCode) ?: return

        // Example: width 360, currencyPairWidth 60, height 90 gives pwidth 300, pheight 60,
        // indicatorHeight 30, priceX 100.
        val pwidth = this.width - currencyPairWidth
        val pheight = this.height * 2 / 3
        val indicatorHeight = this.height / 3
        val priceX = pwidth / 3
        var frame = Rect()

        price?.let { p ->
            val decimalDigits = symbol.decimalDigits

            val x = currencyPairWidth + pwidth
            // x is the right edge and x1 the middle of the price area; with the example, x = 360
            // and x1 = 60 + 150 = 210.
            val x1 = currencyPairWidth + (x - currencyPairWidth) / 2

            canvas.drawThreePartPrice(
                Rect(currencyPairWidth, dpToPx(5), x1, pheight),
                p.bidClose,
                decimalDigits,
                p.bidIndicator,
                paint
            )

            canvas.drawThreePartPrice(
                Rect(x1, dpToPx(5), x, pheight),
                p.askClose,
                decimalDigits,
                p.askIndicator,
                paint
            )

            // The badge is 40×15dp, centred on x1 at the very top, with text at 70% of its height,
            // so it sits across the bid/ask boundary.
            p.calcSpread(decimalDigits).let { spread ->
                val str = spread.format(1)
                val sw = dpToPx(40)
                val sh = dpToPx(15)
                val r = Rect(x1 - sw / 2, 0, x1 + sw / 2, sh)
                paint.color = Skin.demiLightBG
                canvas.drawRect(r, paint)
                paint.color = Skin.demiLight
                paint.textSize = sh * 0.7f
                canvas.drawTextInRect(str, r, CanvasTextAlignment.CENTER_MIDDLE, paint)
            }
        }

        // Box for the day-diff mark, 2×indicatorHeight wide at the bottom left of the price area,
        // shrunk by setMarginWithRatio.
        frame = Rect(
                currencyPairWidth,
                pheight,
                currencyPairWidth + indicatorHeight * 2,
                this.height,
            ).setMarginWithRatio(
            0.4f,
            0.2f,
        )

        paint.textSize = indicatorHeight * 0.5f

        canvas.drawDayDiffMark(frame, 0.35f, paint)

        // Each indicator is a mark followed by its text, and the k-th text ends at
        // currencyPairWidth + priceX×k; in the example these ends are 160, 260 and 360.
        frame.left = frame.right + dpToPx(3)
        frame.right = currencyPairWidth + priceX

        // With no price, illegalValueString is drawn instead, so the strip keeps its layout;
        // getColorForValue then receives null.
        val str1 = price?.let { symbol.formatPrice(it.bidCloseChange, true) } ?: illegalValueString

        paint.color = App.preferences.getColorForValue(price?.bidCloseChange)
        paint.textSize = indicatorHeight * 0.5f
        canvas.drawTextInRect(str1, frame, CanvasTextAlignment.LEFT_MIDDLE, paint)

        frame.left = frame.right
        // The next mark gets an indicatorHeight-wide box placed right after the previous text.
        frame.right = frame.left + indicatorHeight

        canvas.drawHighMark(frame, 0.35f, paint)

        frame.left = frame.right + dpToPx(3)
        frame.right = currencyPairWidth + priceX * 2

        // The high comes from the bid side.
        val str2 = price?.let { symbol.formatPrice(it.bidHigh) } ?: illegalValueString

        paint.color = Skin.neutral
        paint.textSize = indicatorHeight * 0.5f
        canvas.drawTextInRect(str2, frame, CanvasTextAlignment.LEFT_MIDDLE, paint)

        frame.left = frame.right
        frame.right = frame.left + indicatorHeight

        canvas.drawLowMark(frame, 0.35f, paint)

        frame.left = frame.right + dpToPx(3)
        frame.right = currencyPairWidth + priceX * 3

        // The low comes from the ask side.
        val str3 = price?.let { symbol.formatPrice(it.askLow) } ?: illegalValueString

        paint.color = Skin.neutral
        paint.textSize = indicatorHeight * 0.5f

        canvas.drawTextInRect(str3, frame, CanvasTextAlignment.LEFT_MIDDLE, paint)
    }

}
