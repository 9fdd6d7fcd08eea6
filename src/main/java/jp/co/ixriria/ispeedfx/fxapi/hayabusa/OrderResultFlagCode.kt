/*
 * fromCodeString maps "1" to EXECUTION and "0" to FAILURE. EXECUTION is declared first, so its
 * ordinal is 0 while its code is "1".
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class OrderResultFlagCode(val codeString: String) {
    EXECUTION("1"),
    FAILURE("0"),
    ;

    companion object {
        fun fromCodeString(codeString: String): OrderResultFlagCode? {
            return when(codeString) {
                EXECUTION.codeString -> EXECUTION
                FAILURE.codeString -> FAILURE
                else -> null
            }
        }
    }
}
