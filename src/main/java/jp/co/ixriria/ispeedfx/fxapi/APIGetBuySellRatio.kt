/*
 * Fetches buy and sell ratios per currency pair, sending the order/position and quantity/people
 * selectors and the login account's premium flag as request parameters. The first response line is
 * a header that carries the update time and becomes a HeaderRow. Each later line becomes a Row of
 * pair code, sell ratio and buy ratio. getRows returns false only when there are no lines at all.
 */
package jp.co.ixriria.ispeedfx.fxapi

import java.util.Arrays

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.convertToInt
import jp.co.ixriria.ispeedfx.ng.BaseRow

/// 通貨ペアごとの売買比率を取得する
class APIGetBuySellRatio(orderPosition: Int, quantityPeople: Int) : API() {
    override fun name(): String {
        return "APIGetBuySellRatio"
    }

    init {
        parameter.put("orderpositionkbn", orderPosition.toString())
        parameter.put("quantitypeoplekbn", quantityPeople.toString())
        // With no logged-in account, or a null flag, the value sent is "0".
        parameter.put("premiumuserflag", (App.loginAccount?.premiumUserFlag ?: 0).toString())
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        lines.getOrNull(0).let { line ->
            if (line == null) {
                App.simpleLog(name(), "*** no data")
                return false;
            }

            // An empty header line is logged but not added, and the lines after it are still
            // parsed.
            if (line.count() < 1) {
                App.simpleLog(name(), "*** invalid row " + Arrays.toString(line.toTypedArray()));
            } else {
                val r = HeaderRow()
                r.updatedTime = NGDate.dateFromString(line[0])
                rows.add(r)
            }
        }


        // Starting at index 1 skips the header, so with a single line this loop body never runs.
        for (row_index in 1 until lines.count()) {
            val line = lines[row_index]
            if (line.count() < 3) {
                App.simpleLog(name(), "*** invalid row " + Arrays.toString(line.toTypedArray()));
                continue
            }

            val r = Row()
            // These fields use convertToInt rather than the null-returning variant, so they are
            // not checked here before being stored.
            r.currencyPairCode = line[0].convertToInt()
            r.sellRatio = line[1].convertToInt()
            r.buyRatio = line[2].convertToInt()
            rows.add(r)
        }
        return true
    }
    class HeaderRow: BaseRow() {
        var updatedTime:Long = 0
    }

    class Row: BaseRow() {
        var currencyPairCode: Int = 0
        var sellRatio: Int = 0
        var buyRatio: Int = 0
    }
}
