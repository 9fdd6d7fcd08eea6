/*
 * Enumerates the ten cancel reason codes, one digit each from "0" to "9", and looks an enum value
 * up by its code string.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class CancelReasonCode(val codeString:String) {
    STREAMING_CANCEL("0"),
    ORDER_CANCEL("1"),
    AS_CANCEL("2"),
    ALL_CLOSE("3"),
    EXPIRED("4"),
    VOID("5"),
    LOSSCUT("6"),
    FORCE("7"),
    INSUFFICIENT_MARGIN("8"),
    MARGIN_CALL_GENERATING("9")
    ;
    companion object {
        /**
         * Each of the ten codes is matched exactly. Anything else, including multi-digit strings
         * such as "10", returns null.
         */
        fun fromCodeString(codeString: String): CancelReasonCode? {
            return when(codeString) {
                STREAMING_CANCEL.codeString -> STREAMING_CANCEL
                ORDER_CANCEL.codeString -> ORDER_CANCEL
                AS_CANCEL.codeString -> AS_CANCEL
                ALL_CLOSE.codeString -> ALL_CLOSE
                EXPIRED.codeString -> EXPIRED
                VOID.codeString -> VOID
                LOSSCUT.codeString -> LOSSCUT
                FORCE.codeString -> FORCE
                INSUFFICIENT_MARGIN.codeString -> INSUFFICIENT_MARGIN
                MARGIN_CALL_GENERATING.codeString -> MARGIN_CALL_GENERATING
                else -> null
            }
        }
    }
}
