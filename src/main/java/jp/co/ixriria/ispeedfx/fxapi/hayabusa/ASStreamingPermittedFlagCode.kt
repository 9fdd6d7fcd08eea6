/*
 * Enumerates the streaming-permission flag codes, "0" for forbidden and "1" for allowed, and looks
 * an enum value up by its code.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class ASStreamingPermittedFlagCode (val codeString:String) {
    FORBIDDEN("0"),
    ALLOWED("1")
    ;

    companion object {
        /**
         * Returns null for any string other than "0" or "1", so callers must handle an unknown
         * code.
         */
        fun fromCodeString(codeString: String): ASStreamingPermittedFlagCode? {
            return when(codeString) {
                FORBIDDEN.codeString -> FORBIDDEN
                ALLOWED.codeString -> ALLOWED
                else -> null
            }
        }
    }
}
