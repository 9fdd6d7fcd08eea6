/*
 * A two-way code: fromCodeString maps "1" to MORE, "2" to LESS and every other string to null.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class MoreLessCode(val codeString: String) {
    MORE("1"),
    LESS("2"),
    ;

    companion object {
        fun fromCodeString(codeString: String): MoreLessCode? {
            return when(codeString) {
                MORE.codeString -> MORE
                LESS.codeString -> LESS
                else -> null
            }
        }
    }
}
