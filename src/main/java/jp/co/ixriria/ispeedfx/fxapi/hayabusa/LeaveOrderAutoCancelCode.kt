/*
 * Converts the text codes "1", "2" and "3" to ALL, CURRENCYPAIR and POSITION, and back through
 * codeString.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class LeaveOrderAutoCancelCode(val codeString: String) {
    ALL("1"),
    CURRENCYPAIR("2"),
    POSITION("3");

    companion object {
        /**
         * Unknown text, such as "0" or "4", returns null rather than throwing.
         */
        fun fromCodeString(codeString: String): LeaveOrderAutoCancelCode? {
            if (codeString == ALL.codeString) return ALL
            if (codeString == CURRENCYPAIR.codeString) return CURRENCYPAIR
            if (codeString == POSITION.codeString) return POSITION
            return null
        }
    }
}
