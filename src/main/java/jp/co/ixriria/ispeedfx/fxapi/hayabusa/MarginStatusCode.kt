/*
 * Converts margin status strings to constants through fromStringCode, which is named differently
 * from the other code enums' fromCodeString. "9" maps to INSUFFICIENT, while "3" through "8" match
 * nothing and return null.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class MarginStatusCode(val codeString: String) {
    NORMAL("0"),
    PRE_ALERT("1"),
    ALERT("2"),
    INSUFFICIENT("9"),
    ;

    companion object {
        fun fromStringCode(codeString: String): MarginStatusCode? {
            return when(codeString) {
                NORMAL.codeString       -> NORMAL
                PRE_ALERT.codeString    -> PRE_ALERT
                ALERT.codeString        -> ALERT
                INSUFFICIENT.codeString -> INSUFFICIENT
                else                    -> null
            }
        }
    }
}
