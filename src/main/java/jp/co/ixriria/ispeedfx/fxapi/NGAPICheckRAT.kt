/*
 * Requests a flag from the Village or the standard CheckRAT endpoint, picked in init, and turns
 * the whitespace-stripped body into a single Row holding a RATFlag.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.ng.BaseRow

class NGAPICheckRAT(): NGPseudoURLAPI() {

    override fun name(): String =
            "NGAPICheckRAT"

    init {
        if (App.isVillage) {
            url = commonURL("CheckRATVillage")
        } else {
            url = commonURL("CheckRAT")
        }
    }

    override fun HTTPMethod(): String =
            "GET"

    class Row(): BaseRow() {
        var ratFlag: RATFlag = RATFlag.INACTIVE
    }

    enum class RATFlag(val codeString: String) {
        ACTIVE("1"),
        INACTIVE("0");

        companion object {
            /**
             * Only an exact "1" maps to ACTIVE; any other text, including an empty body, yields
             * INACTIVE.
             */
            fun convertRATFlag(codeString: String): RATFlag {
                if (codeString == ACTIVE.codeString) {
                    return ACTIVE
                } else {
                    return INACTIVE
                }
            }
        }
    }

    /**
     * Always reports success with one row, since every body maps to some flag; no status-code
     * override exists here, so only the base check applies.
     */
    override fun getRows(text: String, rows: MutableList<BaseRow>): Boolean {
        val row = Row()
        row.ratFlag = RATFlag.convertRATFlag(text.replace("\\s".toRegex(), ""))
        rows.add(row)
        return true
    }

    override fun isBootProcessAPI(): Boolean {
        return true
    }
}
