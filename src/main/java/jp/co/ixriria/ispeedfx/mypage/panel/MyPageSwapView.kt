/*
 * A 2 by 1 my-page tile that shows buy swap, sell swap and margin for the configured currency
 * pair. Each start() cancels any running price request, issues a new one and sets placeholders in
 * the labels. onReceiveResult accepts only the result whose invoke ID matches that request. When
 * both the symbol and a price row are present it fills the labels; otherwise it puts the
 * placeholders back.
 */
package jp.co.ixriria.ispeedfx.mypage.panel

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.comma
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetPrice
import jp.co.ixriria.ispeedfx.mypage.MyPageItem
import jp.co.ixriria.ispeedfx.mypage.MyPageItemView
import jp.co.ixriria.ispeedfx.ng.CurrencyPairView
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.ng.symbol

class MyPageSwapView : MyPageItemView {

    override fun useCurrencyPairCodeConfig(): Boolean {
        return true
    }

    /**
     * Zero means no price request is running.
     */
    private var priceInvokeID: Int = 0

    var currencyPairLabel: CurrencyPairView? = null
    var swapBuyLabel: TextView? = null
    var swapSellLabel: TextView? = null
    var marginLabel: TextView? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The labels are looked up as nullable, so a layout without one of them just skips it.
        this.currencyPairLabel = findViewById(R.id.currency_pair) as CurrencyPairView?
        this.swapBuyLabel = findViewById(R.id.swap_buy) as TextView?
        this.swapSellLabel = findViewById(R.id.swap_sell) as TextView?
        this.marginLabel = findViewById(R.id.margin) as TextView?

        this.swapBuyLabel?.setTextColor(Skin.basic)
        this.swapSellLabel?.setTextColor(Skin.basic)
        this.marginLabel?.setTextColor(Skin.basic)
        this.currencyPairLabel?.isOneLineMode = true
    }

    override fun start() {
        super.start()

        this.currencyPairLabel?.currencyPairCode = this.currencyPairCode

        // This runs this class's stop(), including the base stop(), so a previous price request is
        // cancelled before the new one is issued.
        this.stop()

        // With no pair code no request is made, and the labels keep the placeholders set below.
        this.currencyPairCode?.let { this.priceInvokeID = this.invokeAPI(NGAPIGetPrice(it)) }

        // The placeholders stay until a matching price result replaces them.
        this.swapBuyLabel?.text = illegalValueString
        this.swapSellLabel?.text = illegalValueString
        this.marginLabel?.text = illegalValueString
    }

    override fun stop() {
        super.stop()

        this.stopAPI(this.priceInvokeID)
        this.priceInvokeID = 0
    }

    // API Result

    override fun onReceiveResult(api: API, result: APIResult) {
        // Results of other calls made by the base view are ignored.
        if (api.invokeID != this.priceInvokeID) {
            return
        }

        val symbol = this.currencyPairCode?.let { it.symbol() }
        val price = result.rows?.firstOrNull() as? NGAPIGetPrice.Row

        // If either the symbol or a price row is missing, all three labels go back to the
        // placeholder.
        if (symbol != null && price != null) {
            if ("hk" == "hk") {
                this.swapBuyLabel?.text = price.buySwap.format(2)
                this.swapSellLabel?.text = price.sellSwap.format(2)
            } else {
                this.swapBuyLabel?.text = price.buySwap.format(symbol.bookDecimalDigits)
                this.swapSellLabel?.text = price.sellSwap.format(symbol.bookDecimalDigits)
            }
            // The margin comes from Symbols by pair code, not from the price result, and is shown
            // with comma grouping.
            this.marginLabel?.text = Symbols.getMargin(symbol.currencyPairCode).comma
        } else {
            this.swapBuyLabel?.text = illegalValueString
            this.swapSellLabel?.text = illegalValueString
            this.marginLabel?.text = illegalValueString
        }
    }

    // Models

    class Item : MyPageItem() {

        override val title: String get() {
            return "MyPageSwap".getLocalized()
        }

        /**
         * The site catalyst key differs from the localized title key used above.
         */
        override val siteCatalyst: String get() {
            return "swap"
        }

        override val gxSize: Int get() {
            return 2
        }

        override val gySize: Int get() {
            return 1
        }

        override val layoutID: Int get() {
            return R.layout.mypage_item_swap
        }
    }
}
