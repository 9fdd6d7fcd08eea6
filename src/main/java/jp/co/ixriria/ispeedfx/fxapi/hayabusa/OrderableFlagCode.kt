/*
 * Parses the orderable flag: "1" gives ACTIVE, "0" gives INACTIVE, and any other string, such as "
 * 1", gives null.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class OrderableFlagCode(val codeString: String) {
    ACTIVE("1"),
    INACTIVE("0");

    companion object {
        fun fromCodeString(codeString: String): OrderableFlagCode? = when (codeString) {
            ACTIVE.codeString -> ACTIVE
            INACTIVE.codeString -> INACTIVE
            else -> null
        }
    }
}
