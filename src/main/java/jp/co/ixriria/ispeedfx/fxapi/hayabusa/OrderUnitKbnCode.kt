/*
 * Parses the order unit code and gives the number of units it stands for.
 * fromCodeString("2")?.units yields 1000, and any string other than "1" or "2" yields null.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class OrderUnitKbnCode(val codeString: String) {
    TRADE_UNIT_10000("1"),
    TRADE_UNIT_1000("2");

    val units: Int
        get() = when (this) {
            TRADE_UNIT_10000 -> 10000
            TRADE_UNIT_1000 -> 1000
        }

    companion object {
        fun fromCodeString(codeString: String): OrderUnitKbnCode? =
            when (codeString) {
                TRADE_UNIT_10000.codeString -> TRADE_UNIT_10000
                TRADE_UNIT_1000.codeString -> TRADE_UNIT_1000
                else -> null
            }
    }
}
