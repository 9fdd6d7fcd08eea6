/*
 * Enumerates the corporation flag codes, "1" for corporation and "0" for not, and looks an enum
 * value up by its code.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class CorporationFlagCode(val codeString:String) {
    CORPORATION("1"),
    NOT_CORPORATION("0")
    ;

    companion object {
        /**
         * Returns null for anything other than "0" or "1".
         */
        fun fromCodeString(codeString: String): CorporationFlagCode? {
            return when(codeString) {
                CORPORATION.codeString -> CORPORATION
                NOT_CORPORATION.codeString -> NOT_CORPORATION
                else -> null
            }
        }
    }
}
