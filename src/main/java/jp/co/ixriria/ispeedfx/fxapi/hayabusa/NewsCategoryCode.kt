/*
 * Decodes news category strings into constants. fromCodeString does an exact, case-sensitive match
 * against each constant's codeString and returns null when nothing matches.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class NewsCategoryCode(val codeString: String) {
    NEWS_FLASH("1"),
    STATEMENT_OF_PROMINENT_PERSON("2"),
    COMMENT("3"),
    ECONOMICS_BAROMETER("4"),
    TECHNICAL("5"),
    MARKET_CONDITION("6"),
    /**
     * Its code is "99", not the next number after "6", so "7" through "98" all return null.
     */
    WITH_NO_SPECIFICATION("99"),
    ;

    companion object {
        fun fromCodeString(codeString: String): NewsCategoryCode? {
            return when (codeString) {
                NEWS_FLASH.codeString -> NEWS_FLASH
                STATEMENT_OF_PROMINENT_PERSON.codeString -> STATEMENT_OF_PROMINENT_PERSON
                COMMENT.codeString -> COMMENT
                ECONOMICS_BAROMETER.codeString -> ECONOMICS_BAROMETER
                TECHNICAL.codeString -> TECHNICAL
                MARKET_CONDITION.codeString -> MARKET_CONDITION
                WITH_NO_SPECIFICATION.codeString -> WITH_NO_SPECIFICATION
                else -> null
            }
        }
    }
}
