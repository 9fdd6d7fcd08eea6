/*
 * Parses the position choice code into one of four constants by exact match on "1" to "4". Any
 * other string gives null, which callers must handle.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

//
// Hayabusa：建玉選択
//
enum class PositionChoiceOrderCode(val codeString: String) {
    LIFO("1"),
    FIFO("2"),
    PLLOSS("3"),
    PLVALUE("4");

    companion object {
        fun fromCodeString(codeString: String): PositionChoiceOrderCode? = when (codeString) {
            LIFO.codeString -> LIFO
            FIFO.codeString -> FIFO
            PLLOSS.codeString -> PLLOSS
            PLVALUE.codeString -> PLVALUE
            else -> null
        }
    }
}
