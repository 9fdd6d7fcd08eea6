/*
 * Maps the four OCO order patterns to the numeric codes 1 to 4 and to localized labels. fromCode
 * reverses the mapping.
 */
package jp.co.ixriria.ispeedfx.ng

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

enum class OCOPattern(val code: Int) {
    SELL_SELL(1),
    BUY_BUY(2),
    LIMIT_SELL_BUY(3),
    STOP_SELL_BUY(4);

    fun labelString(): String {
        return when (this) {
            SELL_SELL -> getLocalized("OrderOCOSellSell")
            BUY_BUY -> getLocalized("OrderOCOBuyBuy")
            LIMIT_SELL_BUY -> getLocalized("OrderOCOLimitSellBuy")
            STOP_SELL_BUY -> getLocalized("OrderOCOStopSellBuy")
        }
    }

    companion object {
        /**
         * Any code outside 1 to 4, such as 0 or 5, returns null.
         */
        fun fromCode(code: Int): OCOPattern? {
            return if (code == OCOPattern.SELL_SELL.code) OCOPattern.SELL_SELL
            else if (code == OCOPattern.BUY_BUY.code) OCOPattern.BUY_BUY
            else if (code == OCOPattern.LIMIT_SELL_BUY.code) OCOPattern.LIMIT_SELL_BUY
            else if (code == OCOPattern.STOP_SELL_BUY.code) OCOPattern.STOP_SELL_BUY
            else null
        }
    }
}
