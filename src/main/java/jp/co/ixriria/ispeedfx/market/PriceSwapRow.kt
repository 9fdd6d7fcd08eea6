/*
 * Renders one list row with a currency pair's buy swap, sell swap and margin. Like the simple
 * price row, it overrides PriceListRow hooks. Views are found once in onInitRow, and the symbol
 * hook sets the flag and pair name. The price hook writes the swap figures and margin, and clear
 * resets all three to placeholders. Margin comes from a Symbols lookup keyed by currency pair code
 * rather than from the price object.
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
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.comma
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.parts.NationalFlagPairItem

class PriceSwapRow : PriceListRow {
    // region member variables
    var buySwapLabel: TextView? = null
    var sellSwapLabel: TextView? = null
    var marginLabel: TextView? = null
    // endregion

    // region constructor
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    // endregion

    override fun onInitRow() {
        // Fields stay null if the layout lacks an id; every later access uses safe calls.
        buySwapLabel = findViewById(R.id.swap_buy)
        sellSwapLabel = findViewById(R.id.swap_sell)
        marginLabel = findViewById(R.id.margin)
    }

    override fun onUpdateSkin() {
        // Swap and margin texts take the basic skin color after the base class applies its own
        // skin.
        super.onUpdateSkin()
        buySwapLabel?.setTextColor(Skin.basic)
        sellSwapLabel?.setTextColor(Skin.basic)
        marginLabel?.setTextColor(Skin.basic)
    }

    override fun onUpdateSymbol() {
        // Unlike the simple row, no decimal digits are set here; swap precision is chosen when the
        // price is written.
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
    }

    override fun onUpdatePrice() {
        // Both symbol and price must be set; the margin line below also waits for a price, even
        // though it reads only the symbol.
        val symbol = this.symbol ?: return
        val price = this.price ?: return
        when ("hk") {
            "hk" -> {
                // the hk build always shows swaps with two decimal places
                this.buySwapLabel?.text = price.buySwap.format(2)
                this.sellSwapLabel?.text = price.sellSwap.format(2)
            }
            else -> {
                this.buySwapLabel?.text = price.buySwap.format(symbol.bookDecimalDigits)
                this.sellSwapLabel?.text = price.sellSwap.format(symbol.bookDecimalDigits)
            }
        }
        // Margin is looked up by currency pair code, not read from the price.
        this.marginLabel?.text = Symbols.getMargin(symbol.currencyPairCode).comma
    }

    /**
     * Left empty, so ratio updates change nothing shown in this row.
     */
    override fun onUpdateRatio() {
    }

    override fun onClear() {
        // Clearing replaces all three values with illegalValueString, including margin, which
        // otherwise refreshes only on a price update.
        buySwapLabel?.text = illegalValueString
        sellSwapLabel?.text = illegalValueString
        marginLabel?.text = illegalValueString
    }
}
