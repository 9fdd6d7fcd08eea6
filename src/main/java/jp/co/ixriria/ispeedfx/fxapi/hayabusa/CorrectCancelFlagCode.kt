/*
 * Enumerates the correct/cancel flag codes, "1" for active and "0" for inactive, with a lookup
 * from the code string.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class CorrectCancelFlagCode(val codeString:String) {
    ACTIVE("1"),
    INACTIVE("0")
    ;

    companion object {
        /**
         * An unknown string gives null rather than defaulting to INACTIVE.
         */
        fun fromCodeString(codeString: String): CorrectCancelFlagCode? {
            return when(codeString) {
                ACTIVE.codeString -> ACTIVE
                INACTIVE.codeString -> INACTIVE
                else -> null
            }
        }
    }
}
