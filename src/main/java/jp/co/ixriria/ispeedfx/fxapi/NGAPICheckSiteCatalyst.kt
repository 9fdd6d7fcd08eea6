/*
 * Reads a numeric flag from the Village or the standard SiteCatalyst check endpoint, chosen in
 * init, into a Row that also carries a URL built from the SiteCatalystAndroid common URL. Two flag
 * enums exist. The when on the constant "hk" in Row and in getRows always takes the else branch,
 * so SiteCatalystFlag is the one actually stored.
 */
package jp.co.ixriria.ispeedfx.fxapi

import java.net.URL
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.ng.BaseRow

class NGAPICheckSiteCatalyst(): NGPseudoURLAPI() {

    override fun name(): String =
            "NGAPICheckSiteCatalyst"

    init {
        if (App.isVillage) {
            url = commonURL("CheckSiteCatalystVillage")
        } else {
            url = commonURL("CheckSiteCatalyst")
        }
    }

    override fun HTTPMethod(): String =
            "GET"

    class Row(): BaseRow() {
        /**
         * Typed as Enum<*> so either enum fits; readers must check or cast the concrete type.
         */
        var siteCatalystFlag: Enum<*> = when("hk") {
            "rs" -> SiteCatalystFlagRS.INACTIVE
            else -> SiteCatalystFlag.INACTIVE
        }
        var siteCatalystURL: URL? = null
    }

    enum class SiteCatalystFlag(val codeString: String) {
        ACTIVE_SITECATALYST("3"),
        ACTIVE_RAT("2"),
        ACTIVE_SITECATALYST_RAT("1"),
        INACTIVE("0");

        companion object {
            /**
             * Exact matches on "3", "2" or "1" pick the active states; any other text, including
             * an empty string, yields INACTIVE.
             */
            fun convertSiteCatalystFlag(codeString: String): SiteCatalystFlag {
                return when(codeString) {
                    ACTIVE_SITECATALYST.codeString -> { ACTIVE_SITECATALYST }
                    ACTIVE_RAT.codeString -> { ACTIVE_RAT }
                    ACTIVE_SITECATALYST_RAT.codeString -> { ACTIVE_SITECATALYST_RAT }
                    else -> { INACTIVE }
                }
            }
        }
    }

    // rs用
    enum class SiteCatalystFlagRS(val codeString: String) {
        ACTIVE("1"),
        INACTIVE("0");

        companion object {
            fun convertSiteCatalystFlagRS(codeString: String): SiteCatalystFlagRS {
                return when(codeString) {
                    ACTIVE.codeString -> { ACTIVE }
                    else -> { INACTIVE }
                }
            }
        }
    }

    /**
     * Whitespace is removed before conversion, so a body of " 2\n" becomes "2" and gives
     * ACTIVE_RAT.
     */
    override fun getRows(text: String, rows: MutableList<BaseRow>): Boolean {
        val row = Row()
        when("hk") {
            "rs" -> row.siteCatalystFlag = SiteCatalystFlagRS.convertSiteCatalystFlagRS(text.replace("\\s".toRegex(), ""))
            else -> row.siteCatalystFlag = SiteCatalystFlag.convertSiteCatalystFlag(text.replace("\\s".toRegex(), ""))
        }
        // Set on every call regardless of the flag; the URL constructor throws
        // MalformedURLException if the looked-up string is not a valid URL.
        row.siteCatalystURL = URL(commonURL("SiteCatalystAndroid"))
        rows.add(row)
        return true
    }

    override fun isBootProcessAPI(): Boolean {
        return true
    }
}
