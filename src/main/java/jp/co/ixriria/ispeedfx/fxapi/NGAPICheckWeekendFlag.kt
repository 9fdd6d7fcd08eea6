/*
 * Fetches a weekend flag from a single common URL and stores WeekendFlag.convertBool's reading of
 * the whitespace-stripped body in one Row.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.ng.BaseRow

class NGAPICheckWeekendFlag(): NGPseudoURLAPI() {

    override fun name(): String =
            "NGAPICheckWeekendFlag"

    init {
        url = commonURL("WeekendFlagURL")
    }

    override fun HTTPMethod(): String =
            "GET"

    class Row(): BaseRow() {
        var weekendFlag: Boolean = false
    }

    /**
     * Statuses 400 to 599 also pass, so getRows runs on error bodies too and still always returns
     * true.
     */
    override fun checkStatusCode(sc: Int): Boolean {
        var flg = super.checkStatusCode(sc)
        if (!flg)
            if (sc in 400..599)
                flg = true
        return flg
    }

    override fun getRows(text: String, rows: MutableList<BaseRow>): Boolean {
        val row = Row()
        row.weekendFlag = WeekendFlag.convertBool(text.replace("\\s".toRegex(), ""))
        rows.add(row)
        return true
    }

    override fun isBootProcessAPI(): Boolean {
        return true
    }
}
