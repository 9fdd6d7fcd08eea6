/*
 * Shows one currency pair as a row with its bid and ask prices, colouring each price by whether it
 * rose or fell since the last update. setup must run first: it finds the child views, stores the
 * pair code and reads the colour-scheme index from the global store. updateValue compares the text
 * currently shown with the new prices, recolours, then writes the formatted prices. clear puts the
 * row back to the hidden code and placeholder text.
 */
package jp.co.ixriria.ispeedfx.service

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.getSkinColor
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import jp.co.ixriria.ispeedfx.ng.CurrencyPairView
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.symbol

/**
 *
 * Row of the symbol list service showing a currency pair with its bid and ask
 **/
class SymbolListServiceRow: LinearLayout {

    /**
     * Stays the hidden code until setup runs; updateValue returns early whenever symbol finds
     * nothing for this code.
     */
    var currencyPairCode: Int = SymbolListSetting.hiddenCurrencyPairCode
    /**
     * Index into NG.COLORS; setup overwrites it with the stored value, keeping the current one as
     * fallback.
     */
    var color: Int = 0
    private var currencyPairLabel: CurrencyPairView? = null
    private var bidLabel: TextView? = null
    private var askLabel: TextView? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    fun setup(currencyPairCode: Int, bid: String, ask: String, setStroke: Boolean) {

        color = App.globalStore.int(StoreKeys.COLOR, color)

        // Until setup runs, the label fields stay null, so updateValue and clear change no text.
        this.currencyPairLabel = this.findViewById(R.id.currency_pair) as CurrencyPairView?
        this.currencyPairLabel?.isServiceMode = true
        this.bidLabel = this.findViewById(R.id.bid) as TextView?
        this.askLabel = this.findViewById(R.id.ask) as TextView?

        this.currencyPairCode = currencyPairCode

        this.currencyPairLabel?.currencyPairCode = currencyPairCode
        this.bidLabel?.text = bid
        this.askLabel?.text = ask

        // Without a stroke the existing background is kept.
        if (setStroke) {
            this.background = ResourcesCompat.getDrawable(this.resources, R.drawable.border_bottom, null)
        }

    }

    fun updateValue(bid: Double, ask: Double, isSnapshot: Boolean = false) {

        val symbol = symbol(this.currencyPairCode) ?: return

        // The previous price is parsed back from the label; placeholder or unparsable text gives
        // 0.0, which getTextColor treats as no previous price. Example: shown "110.25", new 110.30
        // gives positiveColor.
        val oldBid = this.bidLabel?.text?.toString()?.toDoubleOrNull() ?: 0.0
        val oldAsk = this.askLabel?.text?.toString()?.toDoubleOrNull() ?: 0.0

        val bidColor = getTextColor(oldBid, bid, isSnapshot)
        val askColor = getTextColor(oldAsk, ask, isSnapshot)

        this.currencyPairLabel?.currencyPairCode = currencyPairCode
        this.bidLabel?.setTextColor(bidColor)
        this.askLabel?.setTextColor(askColor)

        this.bidLabel?.text = bid.format(symbol.decimalDigits)
        this.askLabel?.text = ask.format(symbol.decimalDigits)
    }

    fun clear() {
        this.currencyPairCode = SymbolListSetting.hiddenCurrencyPairCode
        this.currencyPairLabel?.currencyPairCode = SymbolListSetting.hiddenCurrencyPairCode
        this.bidLabel?.text = illegalValueString
        this.askLabel?.text = illegalValueString
    }

    /**
     * Get text color
     *
     * Close text color for a snapshot, a missing previous price or an unchanged price,
     *           otherwise the positive/negative color
     **/
    private fun getTextColor(oldPrice: Double, newPrice: Double, isSnapshot: Boolean): Int {

        // A snapshot resets colouring, so the first live tick after it is compared against the
        // snapshot price.
        if (isSnapshot || oldPrice == 0.0) {
            return getSkinColor("CloseTextColor")
        }
        return when {
            oldPrice < newPrice -> positiveColor
            newPrice < oldPrice -> negativeColor
            else -> getSkinColor("CloseTextColor")
        }
    }

    /**
     * Looked up on every access, so a changed color index takes effect at the next update.
     */
    val positiveColor: Int get() = NG.COLORS[color].first.toInt()

    val negativeColor: Int get() = NG.COLORS[color].second.toInt()

}
