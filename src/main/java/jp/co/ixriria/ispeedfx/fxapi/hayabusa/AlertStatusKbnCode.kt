/*
 * Enumerates the alert status codes "1" to "3". It looks a value up by its code and gives each
 * value a localized label.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

enum class AlertStatusKbnCode(val codeString:String) {
    WATCHING("1"),
    OCCURED("2"),
    DELETED("3")
    ;

    companion object {
        /**
         * Returns null for any string outside "1" to "3".
         */
        fun fromCodeString(codeString: String): AlertStatusKbnCode? {
            return when(codeString) {
                WATCHING.codeString -> WATCHING
                OCCURED.codeString -> OCCURED
                DELETED.codeString -> DELETED
                else -> null
            }
        }
    }

    /**
     * Recomputed on each read. The localization key is built from the code, so OCCURED looks up
     * "HayabusaAlertStatusKbn_2".
     */
    val labelString:String
        get() = "HayabusaAlertStatusKbn_$codeString".getLocalized()
}
