/*
 * Requests market index data and turns each response line into a Row. Each Row holds the index
 * codes, price figures, update time, delay flag and chart address. Unlike the other parsers here,
 * it drops short or unparseable lines silently, without logging. The init block marks the request
 * as polling, turns off header checking and adds the logged-in customer number when one is known.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.DelayFlag
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.IndexName
import jp.co.ixriria.ispeedfx.ng.BaseRow

class HycosGetIndexes : API() {

    override fun name(): String {
        return "GetMarketInfo"
    }
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        for (tokens in lines) {
            // A line needs at least 13 fields, indices 0 through 12. A line is also dropped when
            // its delay flag does not parse.
            if (tokens.size < 13) {
                continue
            }
            val flag = DelayFlag.fromCodeString(tokens[11]) ?: continue

            val row = Row()
            row.informationType = tokens[0]
            row.indexCode = tokens[1]
            row.marketCode = tokens[2]
            row.commodityCode = tokens[3]
            row.ticker = tokens[4]
            row.contractMonth = tokens[5]
            row.close = tokens[6]
            row.yield = tokens[7]
            row.change = tokens[8]
            row.changeRate = tokens[9]
            row.lastUpdate = NGDate.dateFromString(tokens[10])
            row.delayFlag = flag
            row.chartURL = tokens[12]

            rows.add(row)
        }
        return true
    }

    class Row : BaseRow() {
        var lastUpdate: Long = 0
        var informationType: String = ""
        var indexCode: String = ""
        var marketCode: String = ""
        var commodityCode: String = ""
        var ticker: String = ""
        var contractMonth: String = ""
        var close: String = ""
        var yield: String = ""
        var change: String = ""
        var changeRate: String = ""
        var delayFlag = DelayFlag.DELAY
        var chartURL: String = ""

        /**
         * Recomputed on every read from the five code fields, so it reflects any later change to
         * them.
         */
        val indexNameCode: IndexName?
            get() = IndexName.fromIndexCode(informationType, indexCode, marketCode, commodityCode, ticker)
        fun getIndexName(): String {
            // Returns an empty string when no index name matches.
            return indexNameCode?.labelString ?: return ""
        }
    }

    init {
        apiURL = ""
        needsHeaderCheck = false
        isPollingAPI = true
        App.loginAccount?.customerNo?.let {
            parameter["customerno"] = it
        }
    }
}
