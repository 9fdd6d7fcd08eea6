/*
 * fromCodeString maps "1" to OPEN and "2" to CLOSE; any other string, such as "0" or " 1", returns
 * null.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class OpenCloseKbnCode(val codeString: String) {
    OPEN("1"),
    CLOSE("2"),
    ;

    companion object {
        fun fromCodeString(codeString: String): OpenCloseKbnCode? {
            return when(codeString) {
                OPEN.codeString -> OPEN
                CLOSE.codeString -> CLOSE
                else -> null
            }
        }
    }
}
