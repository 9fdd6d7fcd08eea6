/*
 * Display modes mapped to code strings, and fromString returns null for unknown strings.
 */
package jp.co.ixriria.ispeedfx.ng

enum class CurrencyPairDisplayMode(val codeString: String) {

    NORMAL("normal"),
    EN("en");

    companion object {
        /**
         * Matching is exact and case-sensitive.
         */
        fun fromString(string: String): CurrencyPairDisplayMode? {
            return if (string == NORMAL.codeString) NORMAL
            else if (string == EN.codeString) EN
            else null
        }
    }
}
