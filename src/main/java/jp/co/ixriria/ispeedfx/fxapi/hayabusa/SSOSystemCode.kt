/*
 * Parses the SSO system code by exact match on "10", "20" or "30". fromCodeString returns null for
 * any other value, such as "1".
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class SSOSystemCode(val codeString: String) {
    NEW_FX("10"),
    EXISTING_FX("20"),
    RSHK_CLIENT_PORTAL("30");

    companion object {
        fun fromCodeString(codeString: String): SSOSystemCode? = when (codeString) {
            NEW_FX.codeString -> NEW_FX
            EXISTING_FX.codeString -> EXISTING_FX
            RSHK_CLIENT_PORTAL.codeString -> RSHK_CLIENT_PORTAL
            else -> null
        }
    }
}
