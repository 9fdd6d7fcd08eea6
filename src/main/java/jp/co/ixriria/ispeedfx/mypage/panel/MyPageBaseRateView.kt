/*
 * Provides a base for panels that show the price of one currency pair. start() sends an
 * NGAPIGetPrice request for currencyPairCode through APIInvoker and keeps the returned invokeID,
 * and stop() cancels that request and resets the ID to 0. onReceiveResult() accepts only results
 * for the current ID, stores the first row whose pair matches in price, and the price setter calls
 * onUpdatePrice(), which redraws. drawCurrencyPair() lets subclasses draw the two currency icons
 * and the pair name in the strip above contentAreaY.
 */
package jp.co.ixriria.ispeedfx.mypage.panel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet

import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.drawBitmpInRect
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetPrice
import jp.co.ixriria.ispeedfx.mypage.MyPageItemView
import jp.co.ixriria.ispeedfx.ng.CurrencyPairView
import jp.co.ixriria.ispeedfx.ng.symbol

abstract class MyPageBaseRateView: MyPageItemView {

//region variable

    protected var invokeID = 0
    /**
     * Top of the content area. Its value, less 4dp, is also the side length of each currency icon
     * in drawCurrencyPair().
     */
    protected var contentAreaY = 24.dpToPx()
    protected var paint:Paint = Paint(Paint.ANTI_ALIAS_FLAG)

//endregion

//region Constructor

    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

//endregion

//region Life Cycle

    override fun start() {
        super.start()
        this.currencyPairCode?.let { currencyPairCode ->
            val api = NGAPIGetPrice(currencyPairCode)
            // The returned ID links later callbacks to this request. Nothing is requested when no
            // currency pair code is set.
            invokeID = APIInvoker.shared.invoke(this.getListenerID(), api)
            this.invalidate()
        }
    }

    override fun stop() {
        super.stop()
        APIInvoker.shared.stopAPI(this.invokeID)
        // Resetting to 0 means results that arrive late for the stopped request no longer match
        // and are dropped.
        this.invokeID = 0
    }

    open fun onUpdatePrice() {
        this.invalidate()
    }

    override fun onReceiveResult(api: API, result: APIResult) {
        // Results from other requests that reach this listener are ignored.
        if (api.invokeID != this.invokeID) {
            return
        }
        result.rows.forEach {
            if (it is NGAPIGetPrice.Row) {
                val currencyPairCode = it.currencyPairCode
                if (this.currencyPairCode == currencyPairCode) {
                    this.price = it
                    // Returns from onReceiveResult itself, so only the first matching row is used.
                    return
                }
            }
        }
    }

//endregion

//region Property

    var price: NGAPIGetPrice.Row? = null
        set(value) { field = value; onUpdatePrice() }

    /**
     * Turns on the currency pair code setting for this panel type.
     */
    override fun useCurrencyPairCodeConfig(): Boolean = true

//endregion

//region Utility

    protected fun drawCurrencyPair(canvas: Canvas, point: Point = Point(2.dpToPx(), 2.dpToPx())) {
        this.currencyPairCode?.let { currencyPairCode ->
            symbol(currencyPairCode)?.let { symbol ->
                var r1 = contentAreaY - 4.dpToPx()

                // Each icon is a square r1 wide. At density 1 with contentAreaY 24, r1 is 20, so
                // the first icon covers x..x+20 and the second x+22..x+42; that 2 is raw pixels.
                CurrencyPairView.getCurrencyBitmap(symbol.name1)?.let {
                    val scaledRect = Rect(point.x, point.y, point.x + r1, point.y + r1)
                    canvas.drawBitmpInRect(it, scaledRect, paint)
                }

                CurrencyPairView.getCurrencyBitmap(symbol.name2)?.let {
                    val scaledRect = Rect(point.x + r1 + 2, point.y, point.x + (r1 * 2) + 2, point.y + r1)
                    canvas.drawBitmpInRect(it, scaledRect, paint)
                }

                // r1 becomes the width of both icons plus gaps, 44 in the example. The name rect
                // then starts 4dp to the right and is 44/2-2 = 20 high, with text size 16.
                r1 = (r1 + 2) * 2
                val canvasRect = Rect(
                        point.x + r1 + 4.dpToPx(),
                        point.y,
                        point.x + r1 + 80.dpToPx(),
                        point.y + (r1 / 2 - 2))
                paint.color = Skin.basic
                paint.textSize = (r1 / 2 - 2) * 0.8f
                canvas.drawTextInRect(symbol.name, canvasRect, CanvasTextAlignment.LEFT_MIDDLE, paint)
            }
        }
    }

//endregion

}
