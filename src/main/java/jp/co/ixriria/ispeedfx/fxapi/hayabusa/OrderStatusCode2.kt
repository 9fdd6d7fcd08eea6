/*
 * Maps single-digit order status strings to constants, including a CORRECTED state that
 * OrderStatusCode lacks, and exposes two localized labels per constant. Its codes differ from
 * OrderStatusCode's, so a string like "20" returns null here.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

enum class OrderStatusCode2(val codeString: String) {
    WAIT("1"),
    SENT("2"),
    EXEC("3"),
    CORRECTED("7"),
    REJECT("8"),
    CANCELLED("9"),
    ;

    val labelString: String
        get() {
            return getLocalized("HayabusaOrderStatus2_" + codeString)
        }

    /**
     * Uses a separate key prefix from labelString; for REJECT the key is
     * "HayabusaOrderStatus2_Hankaku_8".
     */
    val hankakuLabelString: String
        get() = getLocalized("HayabusaOrderStatus2_Hankaku_" + codeString)

    companion object {
        fun fromCodeString(codeString: String): OrderStatusCode2? {
            return when (codeString) {
                WAIT.codeString         -> WAIT
                SENT.codeString         -> SENT
                EXEC.codeString         -> EXEC
                CORRECTED.codeString    -> CORRECTED
                REJECT.codeString       -> REJECT
                CANCELLED.codeString    -> CANCELLED
                else                    -> null
            }
        }
    }
}
