/*
 * Enumerates five corporation codes: "1" and "101" to "104". It looks an enum value up by its code
 * string, which is also the companycd request parameter.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class CorporationCode(val codeString:String) {
    RAKUTEN_SECURITIES("1"),
    RAKUTEN_BANK("101"),
    SHIHSEI_BANK("102"),
    RAKUTEN_HK_USD("103"),
    RAKUTEN_HK_HKD("104")
    ;

    companion object {
        /**
         * Matching is on the exact string, so a padded form such as "001" or an unlisted code such
         * as "105" returns null.
         */
        fun fromCodeString(codeString: String): CorporationCode? {
            return when (codeString) {
                RAKUTEN_SECURITIES.codeString -> RAKUTEN_SECURITIES
                RAKUTEN_BANK.codeString -> RAKUTEN_BANK
                SHIHSEI_BANK.codeString -> SHIHSEI_BANK
                RAKUTEN_HK_USD.codeString -> RAKUTEN_HK_USD
                RAKUTEN_HK_HKD.codeString -> RAKUTEN_HK_HKD
                else -> null
            }
        }
    }
}
