/*
 * Turns margin-call status strings into one of three constants: fromCodeString("2") gives
 * GENERATING, and any unlisted string gives null.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class MarginCallStatusCode(val codeString: String) {
    FORBIDDEN("0"),
    ALLOWED("1"),
    GENERATING("2"),
    ;

    companion object {
        fun fromCodeString(codeString: String): MarginCallStatusCode? {
            return when (codeString) {
                FORBIDDEN.codeString    -> FORBIDDEN
                ALLOWED.codeString      -> ALLOWED
                GENERATING.codeString   -> GENERATING
                else                    -> null
            }
        }
    }
}
