/*
 * Enumerates account type codes, "1" for retail and "2" for corporation, and looks an enum value
 * up by its code.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class AccountTypeCode(val codeString:String) {
    RETAIL("1"),
    CORPORATION("2")
    ;
    companion object {
        /**
         * An unmatched string gives null rather than an exception.
         */
        fun fromCodeString(codeString: String): AccountTypeCode? {
            return when(codeString) {
                RETAIL.codeString -> RETAIL
                CORPORATION.codeString -> CORPORATION
                else -> null
            }
        }
    }
}
