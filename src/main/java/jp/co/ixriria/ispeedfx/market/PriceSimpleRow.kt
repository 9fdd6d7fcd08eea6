/*
 * Renders one price-list row showing a currency pair with its bid, ask, high and low values. It
 * fills in PriceListRow's override hooks. onInitRow looks up the child views once. The other hooks
 * use the inherited symbol and price to refresh those views, recolor them for the skin, or reset
 * them to placeholders. Every view reference is nullable and reached through safe calls, so a
 * layout lacking one of the ids just skips that view.
 */
package jp.co.ixriria.ispeedfx.market

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.updateSkin
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import jp.co.ixriria.ispeedfx.ng.price_label.PriceLabel
import jp.co.ixriria.ispeedfx.parts.NationalFlagPairItem

class PriceSimpleRow : PriceListRow {
    // region member variables
    var bidLabel: PriceLabel? = null
    var askLabel: PriceLabel? = null
    var highLabel: TextView? = null
    var lowLabel: TextView? = null
    // endregion

    // region constructor
    constructor(context: Context) : super(context)
    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs)
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)
    // endregion

    override fun onInitRow() {
        // Resolves the labels from the inflated layout; findViewById yields null when an id is
        // absent, which the later safe calls tolerate.
        bidLabel = findViewById(R.id.bid)
        askLabel = findViewById(R.id.ask)
        highLabel = findViewById(R.id.high)
        lowLabel = findViewById(R.id.low)
    }

    override fun onUpdateSkin() {
        // The base skin update runs first; then the price labels restyle themselves and high/low
        // take the basic skin text color.
        super.onUpdateSkin()
        this.bidLabel?.let {
            it.updateSkin()
        }
        this.askLabel?.let {
            it.updateSkin()
        }
        this.highLabel?.let {
            it.setTextColor(Skin.basic)
        }
        this.lowLabel?.let {
            it.setTextColor(Skin.basic)
        }
    }

    override fun onUpdateSymbol() {
        // Nothing is shown until a symbol is set; each call re-applies the country-flag
        // preference, so toggling it only takes effect on the next symbol update.
        val symbol = symbol ?: return
        findViewById<NationalFlagPairItem>(R.id.national_flag_pair)?.also {
            it.setSymbol(symbol)
        }
        findViewById<NationalFlagPairItem>(R.id.national_flag_pair)?.also {
            it.visibility = if (App.preferences.isDisplayCountryFlags) View.VISIBLE else View.GONE
        }
        findViewById<AppCompatTextView>(R.id.currency_pair_name)?.also {
            it.text = symbol.name
        }
        // Bid and ask labels get their digit count here, so prices set later in onUpdatePrice
        // render with this symbol's precision.
        this.bidLabel?.also {
            it.decimalDigits = symbol.decimalDigits
        }
        this.askLabel?.also {
            it.decimalDigits = symbol.decimalDigits
        }
    }

    override fun onUpdatePrice() {
        // Both symbol and price must be present; otherwise the row keeps whatever it last
        // displayed.
        val symbol = this.symbol ?: return
        val price = this.price ?: return
        this.bidLabel?.setPrice(price.bidClose, price.bidIndicator)
        this.askLabel?.setPrice(price.askClose, price.askIndicator)
        // The high column shows the bid-side high and the low column the ask-side low, both
        // formatted by the symbol.
        this.highLabel?.also {
            it.text = symbol.formatPrice(price.bidHigh)
        }
        this.lowLabel?.also {
            it.text = symbol.formatPrice(price.askLow)
        }
    }

    /**
     * Left empty, so ratio updates change nothing in this row.
     */
    override fun onUpdateRatio() {}

    override fun onClear() {
        // Resets to placeholders rather than blank text, so a cleared row shows illegalValueString
        // in the high and low columns.
        bidLabel?.clearPrice()
        askLabel?.clearPrice()
        highLabel?.text = illegalValueString
        lowLabel?.text = illegalValueString
    }
}
