/*
 * Maps two-digit order status strings to constants and gives each constant a localized label.
 * Declaration order does not follow the code values: WAIT ("20") comes before SENT ("10"), so
 * ordinal order differs from numeric order.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

enum class OrderStatusCode(val codeString: String) {
    WAIT("20"),
    SENT("10"),
    EXEC("30"),
    REJECT("50"),
    CANCELLED("40"),
    ;

    /**
     * Looked up on each read; for SENT the key is "HayabusaOrderStatus_10".
     */
    val labelString: String
        get() {
            return getLocalized("HayabusaOrderStatus_" + codeString)
        }

    companion object {
        fun fromCodeString(codeString: String): OrderStatusCode? {
            return when (codeString) {
                WAIT.codeString         -> WAIT
                SENT.codeString         -> SENT
                EXEC.codeString         -> EXEC
                REJECT.codeString       -> REJECT
                CANCELLED.codeString    -> CANCELLED
                else                    -> null
            }
        }
    }
}
