/*
 * Maps the single-character result codes from API responses to enum values.
 */
package jp.co.ixriria.ispeedfx.fxapi

enum class APIResultCode(val codeString: String) {
    SUCCESS("0"),
    FAILED("1"),
    SYSTEM_ERROR("2"),
    SESSION_ERROR("3"),
    MAINTENANCE("4"),
    ILLEGAL_OPERATION("5"),
    SSO_AUTHENTICATION_ERROR("6");

    companion object {
        /**
         * Returns null for any unmatched string, such as "7", so callers must handle unknown
         * codes. Matching is exact, so " 0" also gives null.
         */
        fun fromCodeString(codeString: String): APIResultCode? {
            return when (codeString) {
                SUCCESS.codeString -> SUCCESS
                FAILED.codeString -> FAILED
                SYSTEM_ERROR.codeString -> SYSTEM_ERROR
                SESSION_ERROR.codeString -> SESSION_ERROR
                MAINTENANCE.codeString -> MAINTENANCE
                ILLEGAL_OPERATION.codeString -> ILLEGAL_OPERATION
                SSO_AUTHENTICATION_ERROR.codeString -> SSO_AUTHENTICATION_ERROR
                else -> null
            }
        }
    }
}
