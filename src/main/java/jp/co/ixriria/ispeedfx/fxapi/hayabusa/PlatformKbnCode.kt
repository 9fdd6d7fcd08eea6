/*
 * Parses the platform code string: "1", "2" and "3" map to the three constants, and any other
 * string maps to null.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class PlatformKbnCode(val codeString: String) {
    ANDROID("1"),
    IPHONE("2"),
    KINDLE("3");

    companion object {
        fun fromCodeString(codeString: String): PlatformKbnCode? = when (codeString) {
            ANDROID.codeString -> ANDROID
            IPHONE.codeString -> IPHONE
            KINDLE.codeString -> KINDLE
            else -> null
        }
    }
}
