/*
 * Base class for price list rows. Each of the three settable values is stored first, and then a
 * subclass hook runs: the matching onUpdate method for a non-null value, or onClear for null.
 * Setting currencyPairCode resolves the symbol, so the symbol hook fires from that setter.
 */
package jp.co.ixriria.ispeedfx.market

import android.content.Context
import android.util.AttributeSet

import jp.co.ixriria.ispeedfx.fxapi.APIGetBuySellRatio
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetPrice
import jp.co.ixriria.ispeedfx.ng.Symbol
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

abstract public class PriceListRow : NGListRow {

    var currencyPairCode: Int = 0
        set(value) {
            field = value
            // An unknown code that resolves to null triggers onClear.
            symbol = symbol(value)
        }
    var symbol: Symbol? = null
        /**
         * Private setter, so the symbol changes only through currencyPairCode.
         */
        private set(value) {
            // The field is assigned before the hook runs, so subclasses read the new value.
            field = value

            if (value != null) {
                onUpdateSymbol()
            } else {
                onClear()
            }
        }
    var price: NGAPIGetPrice.Row? = null
        set(value) {
            field = value

            if (value != null) {
                onUpdatePrice()
            } else {
                onClear()
            }
        }
    var ratio: APIGetBuySellRatio.Row? = null
        set(value) {
            field = value
            if (value != null) {
                onUpdateRatio()
            } else {
                onClear()
            }
        }

    constructor(context: Context) : super(context) { }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) { }

    abstract fun onUpdateRatio()
    abstract fun onUpdateSymbol()
    abstract fun onUpdatePrice()
    abstract fun onClear()

}
