/*
 * Holds the latest bid and ask close prices, both NaN until set, and which side is selected.
 * Constructing it with the default bidAsk fails through requireNotNull if BidAsk.init returns null
 * for the default raw value.
 */
package jp.co.ixriria.ispeedfx.v4.data.model

import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.v4.data.user.DefaultSettings

data class CurrentRate(
    val bidAsk: BidAsk = requireNotNull(BidAsk.init(DefaultSettings.DEFAULT_BID_ASK_RAW_VALUE)),
    val bidClose: Double = Double.NaN,
    val askClose: Double = Double.NaN,
) {

    fun getSelectedValue(): Double {
        return when (bidAsk) {
            BidAsk.BID -> bidClose
            BidAsk.ASK -> askClose
        }
    }

    /**
     * Buying uses the ask price and selling uses the bid price.
     */
    fun getValue(buySellCode: BuySellCode): Double {
        return when (buySellCode) {
            BuySellCode.BUY -> askClose
            BuySellCode.SELL -> bidClose
        }
    }

}
