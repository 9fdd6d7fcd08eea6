/*
 * Decodes order reason strings into constants through fromCodeString, which returns null for any
 * string that matches no constant.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class OrderReasonCode(val codeString: String) {
    ORDER("1"),
    EXECUTION("2"),
    FIRST_ORDER_EXECUTION("3"),
    /**
     * The codes skip "4", so fromCodeString("4") returns null even though it lies between listed
     * values.
     */
    OCO_ORDER_EXECUTION("5"),
    ALL_SETTLEMENT("6"),
    LOSSCUT("7"),
    FORCE_SETTLEMENT("8"),
    CANCEL_ORDER("9"),
    /**
     * Matching compares whole strings, so "010" returns null rather than AMEND_ORDER.
     */
    AMEND_ORDER("10"),
    ORDER_EXPIRED("11"),
    ;

    companion object {
        fun fromCodeString(codeString: String): OrderReasonCode? {
            return when (codeString) {
                ORDER.codeString -> ORDER
                EXECUTION.codeString -> EXECUTION
                FIRST_ORDER_EXECUTION.codeString -> FIRST_ORDER_EXECUTION
                OCO_ORDER_EXECUTION.codeString -> OCO_ORDER_EXECUTION
                ALL_SETTLEMENT.codeString -> ALL_SETTLEMENT
                LOSSCUT.codeString -> LOSSCUT
                FORCE_SETTLEMENT.codeString -> FORCE_SETTLEMENT
                CANCEL_ORDER.codeString -> CANCEL_ORDER
                AMEND_ORDER.codeString -> AMEND_ORDER
                ORDER_EXPIRED.codeString -> ORDER_EXPIRED
                else -> null
            }
        }
    }
}
