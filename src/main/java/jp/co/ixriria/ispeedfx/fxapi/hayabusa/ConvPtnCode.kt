/*
 * Enumerates three conversion pattern codes, "0" to "2", with a lookup from the code string.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class ConvPtnCode (val codeString: String) {
    NO_CONV("0"),
    FIRST_CONV_ONLY("1"),
    FIRST_SECOND_CONV("2")
    ;
    companion object {
        /**
         * Accepts a nullable code and returns null for null or for any string outside "0" to "2".
         */
        fun fromCodeString(codeString: String?): ConvPtnCode? {
            return when(codeString) {
                null -> null
                NO_CONV.codeString -> NO_CONV
                FIRST_CONV_ONLY.codeString -> FIRST_CONV_ONLY
                FIRST_SECOND_CONV.codeString -> FIRST_SECOND_CONV
                else -> null
            }
        }
    }
}
