/*
 * Parses read status: "0" is UNREAD and "1" is ALREADY_READ. Any other string gives null, so an
 * unknown status counts as neither.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class ReadStatusCode(val codeString: String) {
    UNREAD("0"),
    ALREADY_READ("1");

    companion object {
        fun fromCodeString(codeString: String): ReadStatusCode? = when (codeString) {
            UNREAD.codeString -> UNREAD
            ALREADY_READ.codeString -> ALREADY_READ
            else -> null
        }
    }
}
