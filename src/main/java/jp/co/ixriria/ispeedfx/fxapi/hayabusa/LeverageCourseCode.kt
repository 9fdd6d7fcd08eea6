/*
 * Maps leverage course strings to enum constants: fromCodeString("25") gives L25, while any
 * unlisted string, such as "3" or "01", gives null.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

@Suppress("unused")
enum class LeverageCourseCode(val codeString: String) {
    L1("1"),
    L2("2"),
    L5("5"),
    L10("10"),
    L20("20"),
    L25("25"),
    L100("100"),
    ;

    companion object {
        /**
         * Each branch compares against a constant's own codeString, so a new constant also needs
         * its own branch here.
         */
        fun fromCodeString(codeString: String): LeverageCourseCode? {
            return when (codeString) {
                L1.codeString -> L1
                L2.codeString -> L2
                L5.codeString -> L5
                L10.codeString -> L10
                L20.codeString -> L20
                L25.codeString -> L25
                L100.codeString -> L100
                else -> null
            }
        }
    }
}
