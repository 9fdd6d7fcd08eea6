/*
 * Requests swap values, optionally for one currency pair, and parses each response line into a Row
 * of pair code, sell and buy swap and date. Malformed lines are logged and skipped, and getRows
 * always returns true.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.convertToDouble
import jp.co.ixriria.ispeedfx.foundation.extension.convertToIntOrNull
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetSwapList(currencyPairCode: Int? = null) : API() {

    override fun name() : String {
        return "APIGetSwapList"
    }

    init {
        // Without a code the tkt key is omitted, so no pair filter is sent.
        if (currencyPairCode != null) {
            parameter["tkt"] = currencyPairCode.toString()
        }
    }

    class Row : BaseRow() {
        var currencyPairCode  : Int = 0
        var swapSell          : Double = 0.0
        var swapBuy           : Double = 0.0
        var date : Long       = 0
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        for (row in lines) {
            // At least 4 columns are needed, and any extra columns are ignored.
            if (row.size < 4) {
                App.logE(name(), "*** invalid row ${row.toTypedArray().contentToString()}")
                continue
            }

            val r = Row()
            // Only the pair code is checked; the swap and date columns are converted without
            // validation.
            val currencyPairCode = row[0].convertToIntOrNull()
            if (currencyPairCode == null) {
                App.logE(name(), "*** invalid row ${row.toTypedArray().contentToString()}")
                continue
            }
            r.currencyPairCode = currencyPairCode
            r.swapSell = row[1].convertToDouble()
            r.swapBuy = row[2].convertToDouble()
            r.date = NGDate.dateFromString(row[3])
            rows.add(r)
        }

        return true
    }
}
