/*
 * A one-cell mini rate panel shows live bid and ask in two TextViews rather than drawing them.
 * start cancels any earlier feed, then invokes NGAPIGetPrice for the current pair and keeps its
 * invoke ID. onReceiveResult accepts only results for that ID and rewrites both labels. On a tick,
 * only the center part of the price gets the tick color. stop cancels the feed and resets the ID
 * to 0, and onDraw adds only the pair name.
 */
package jp.co.ixriria.ispeedfx.mypage.panel

import android.content.Context
import android.graphics.Canvas
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.PriceParts
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.TickIndicator
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetPrice
import jp.co.ixriria.ispeedfx.mypage.MyPageItem
import jp.co.ixriria.ispeedfx.ng.symbol

class MyPageRateMiniView : MyPageBaseRateView {

    class Item : MyPageItem() {

        override val title: String
            get() = "MyPageRateMini".localized

        override val siteCatalyst: String
            get() = "rateMini"

        override val gxSize: Int
            get() = 1
        override val gySize: Int
            get() = 1
        override val layoutID: Int
            get() = R.layout.mypage_item_rate_mini
    }

    /**
     * 0 means no price request is active.
     */
    var priceInvokeID: Int = 0

    var bidLabel: TextView? = null
    var askLabel: TextView? = null

    var bidParts = PriceParts()
    var askParts = PriceParts()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The labels are found on attach, so they are null before that; every use goes through a
        // null-safe call.
        bidLabel = findViewById<View>(R.id.bid) as TextView?
        askLabel = findViewById<View>(R.id.ask) as TextView?

        bidLabel?.setTextColor(Skin.basic)
        askLabel?.setTextColor(Skin.basic)
    }

    override fun start() {
        super.start()
        // Stopping after super.start cancels any earlier price request, so two feeds never update
        // the labels at once.
        stop()

        val cp = currencyPairCode
        if (cp != null) {
            priceInvokeID = invokeAPI(NGAPIGetPrice(cp))
        }
    }

    override fun stop() {
        super.stop()
        stopAPI(priceInvokeID)
        priceInvokeID = 0
    }

    override fun onReceiveResult(api: API, result: APIResult) {

        // Results from an earlier request, such as one issued before the pair changed, are
        // dropped.
        if (api.invokeID != priceInvokeID) return
        val cp = currencyPairCode
        val sym = if (cp != null) symbol(cp) else null
        if (sym != null) {
            // Only the first row is used; an empty result or another row type changes nothing.
            val row = result.rows.firstOrNull() as? NGAPIGetPrice.Row ?: return
            // On a tick, the center part of the price takes the tick color
            if (row.bidIndicator != TickIndicator.NEUTRAL) {
                // PriceParts splits the price using the pair's decimal digits. The span covers the
                // center part, so a 4-character left part and a 2-character center part color
                // indices 4 to 6, end exclusive.
                bidParts.decimalDigits = sym.decimalDigits
                bidParts.price = row.bidClose
                val s = SpannableString(sym.formatPrice(row.bidClose))
                val c = App.preferences.getColorForTickIndicator(row.bidIndicator)
                s.setSpan(ForegroundColorSpan(c), bidParts.leftPart.length, bidParts.leftPart.length + bidParts.centerPart.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                bidLabel?.text = s
            } else {
                // A neutral tick shows plain text in the label's Skin.basic color.
                bidLabel?.text = sym.formatPrice(row.bidClose)
            }

            // Ask follows the same rule with its own parts and indicator.
            if (row.askIndicator != TickIndicator.NEUTRAL) {
                askParts.decimalDigits = sym.decimalDigits
                askParts.price = row.askClose
                val s = SpannableString(sym.formatPrice(row.askClose))
                val c = App.preferences.getColorForTickIndicator(row.askIndicator)
                s.setSpan(ForegroundColorSpan(c), askParts.leftPart.length, askParts.leftPart.length + askParts.centerPart.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                askLabel?.text = s
            } else {
                askLabel?.text = sym.formatPrice(row.askClose)
            }

        }
    }
    /**
     * Prices live in the labels, so drawing adds only the currency pair.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawCurrencyPair(canvas)
    }
}
