/*
 * Converts the one-character kind code of an information item to a constant, and back through
 * codeString.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class InfoKbnCode(val codeString: String) {
    INFORMATION("1"),
    IMPORTANT_INFORMATION("2"),
    NUDGE("3"),             // ナッジ
    SYSTEM_INFORMATION("4");

    companion object {
        /**
         * Compares the text exactly, in declaration order. Any other text, including empty or
         * padded values, yields null.
         */
        fun fromCodeString(codeString: String): InfoKbnCode? {
            if (codeString == INFORMATION.codeString) return INFORMATION
            if (codeString == IMPORTANT_INFORMATION.codeString) return IMPORTANT_INFORMATION
            if (codeString == NUDGE.codeString) return NUDGE
            if (codeString == SYSTEM_INFORMATION.codeString) return SYSTEM_INFORMATION
            return null
        }
    }
}
