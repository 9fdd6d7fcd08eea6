/*
 * Maps news source strings to constants and supplies a localized label for each constant.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

enum class NewsSourceCode(val codeString: String) {
    RTRS("RTRS"),
    FISCOFX("FISCOFX"),
    GLI("GLI"),
    UNKNOWN("-"),
    ;

    /**
     * Recomputed on every read: for GLI the lookup key is "HayabusaNewsSource_GLI", and for
     * UNKNOWN it is "HayabusaNewsSource_-".
     */
    val labelString: String
        get() = getLocalized("HayabusaNewsSource_" + codeString)

    companion object {
        // Matching is case-sensitive, so "rtrs" returns null.
        fun fromCodeString(codeString: String): NewsSourceCode? {
            return when (codeString) {
                RTRS.codeString -> RTRS
                FISCOFX.codeString -> FISCOFX
                GLI.codeString -> GLI
                UNKNOWN.codeString -> UNKNOWN
                else -> null
            }
        }
    }
}
