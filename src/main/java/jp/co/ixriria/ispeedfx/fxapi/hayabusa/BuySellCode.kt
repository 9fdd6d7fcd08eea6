/*
 * Enumerates the buy/sell codes "1" and "2". It can flip a side, look a side up from a nullable
 * code, and give a localized label.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

enum class BuySellCode(val codeString:String) {
    BUY("1"),
    SELL("2")
    ;
    /**
     * Returns the opposite side, so calling it twice gives back the starting value.
     */
    fun reverse() : BuySellCode {
        return when(this) {
            BUY -> SELL
            SELL -> BUY
        }
    }
    companion object {
        /**
         * Unlike most lookups here, this one accepts null and returns null for it or for any
         * unknown code.
         */
        fun fromCodeString(codeString: String?): BuySellCode? {
            return when (codeString) {
                null -> null
                BUY.codeString -> BUY
                SELL.codeString -> SELL
                else -> null
            }
        }
    }
    /**
     * Looks up the localization keys "Buy" and "Sell" on each read.
     */
    val labelString:String get() {
        return when(this) {
            BUY -> "Buy".getLocalized()
            SELL -> "Sell".getLocalized()
        }
    }
}
