/*
 * Enumerates the three application kind codes, "1" to "3", and looks an enum value up by its code
 * string.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class ApplicationKbnCode(val codeString:String) {
    LEVERAGE_COURCE("1"),
    MARGIN_RATE("2"),
    COMPARISON("3")
    ;
    companion object {
        /**
         * Matching is exact, so any other string, such as "4", returns null.
         */
        fun fromCodeString(codeString: String): ApplicationKbnCode? {
            return when(codeString) {
                LEVERAGE_COURCE.codeString -> LEVERAGE_COURCE
                MARGIN_RATE.codeString -> MARGIN_RATE
                COMPARISON.codeString -> COMPARISON
                else -> null
            }
        }
    }
}
