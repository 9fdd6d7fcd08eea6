/*
 * Maps channel code "10" to WEB_SYSTEM and "20" to MOBILE_SYSTEM. fromCodeString returns null for
 * any other string.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class SecuritiesChannel(val codeString: String) {
    WEB_SYSTEM("10"),
    MOBILE_SYSTEM("20");

    companion object {
        fun fromCodeString(codeString: String): SecuritiesChannel? = when (codeString) {
            WEB_SYSTEM.codeString -> WEB_SYSTEM
            MOBILE_SYSTEM.codeString -> MOBILE_SYSTEM
            else -> null
        }
    }
}
