/*
 * Builds a position summary request, optionally filtered by currency pair, buy/sell side and a
 * date range, and parses the reply into one Row per currency pair and side. Both 13-column (no
 * swap) and 15-column (with swap) replies are read. Extension helpers then work on lists of parsed
 * rows: they total book P/L and swap, and convert rows into APIGetPositionList.Row and
 * SettlementPosition objects for settlement.
 */
package jp.co.ixriria.ispeedfx.fxapi

import java.io.Serializable

import jp.co.ixriria.ispeedfx.foundation.extension.convertToDouble
import jp.co.ixriria.ispeedfx.foundation.extension.convertToInt
import jp.co.ixriria.ispeedfx.foundation.extension.convertToIntOrNull
import jp.co.ixriria.ispeedfx.foundation.extension.toStringYYYYMMDD
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.order.SettlementPosition

class APIGetPositionSummary(currencyPairCode: Int? = null,
                            buySell: BuySellCode? = null,
                            from: Long? = null, to: Long? = null) : API() {
    override fun name(): String {
        return "APIGetPositionSummary"
    }

    init {
        // Each filter is added only when its argument is non-null, so an omitted argument leaves
        // its key out of the request entirely.
        currencyPairCode?.let { parameter["tkt"] = it.toString() }
        buySell?.let { parameter["bbt"] = it.codeString }
        from?.let { parameter["nfd"] = it.toStringYYYYMMDD() }
        to?.let { parameter["ntd"] = it.toStringYYYYMMDD() }
    }

    class Row : BaseRow(), Serializable {
        var currencyPairCode: Int = 0
        var currencyPairName: String = ""
        var buySellType: BuySellCode = BuySellCode.BUY
        var buySellName: String = ""
        var initialAmount: Int = 0
        var positionAmount: Int = 0
        var orderAmount: Int = 0
        var averageOpenRate: Double = 0.0
        var rate: Double = 0.0
        var floatingPL: Double = 0.0
        var bookRate: Double = 0.0
        var floatingPLBook: Double = 0.0
        var margin: Double = 0.0
        var totalSwap: Double = 0.0
        var checkBox: Int = 0

        companion object {
            /**
             * These are minimum line lengths. Index 12 (margin) is the last field always read, and
             * index 14 (swap) is read only when a line has at least 15 fields.
             */
            val NUMBER_OF_COLUMNS_V2 = 13  // スワップ無し
            val NUMBER_OF_COLUMNS_V3 = 15  // スワップ有り
        }
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        // rows are opened positions at a currency pair.
        for (line in lines) {
            // Skipping short lines keeps the fixed reads up to index 12 below in bounds.
            if (line.size < Row.NUMBER_OF_COLUMNS_V2) {
                // invalid row
                continue
            }
            val currencyPairCode = line[0].convertToIntOrNull()
            val buySellCode = BuySellCode.fromCodeString(line[2])
            // Only the pair code and side code are validated this way. A line with either
            // unparsable is dropped, while the other fields go through
            // convertToInt/convertToDouble without a skip.
            if (currencyPairCode == null || buySellCode == null) {
                // invalid row
                continue
            }
            val row = Row().apply {
                this.currencyPairCode = currencyPairCode
                this.currencyPairName = line[1]
                this.buySellType = buySellCode
                this.buySellName = line[3]
                this.initialAmount = line[4].convertToInt()
                this.positionAmount = line[5].convertToInt()
                this.orderAmount = line[6].convertToInt()
                this.averageOpenRate = line[7].convertToDouble()
                this.rate = line[8].convertToDouble()
                this.floatingPL = line[9].convertToDouble()
                this.bookRate = line[10].convertToDouble()
                this.floatingPLBook = line[11].convertToDouble()
                this.margin = line[12].convertToDouble()
                // Index 13 is never read. For example, a 14-field line fails 15 <= 14, so its swap
                // becomes NaN just like a 13-field line.
                this.totalSwap = if (Row.NUMBER_OF_COLUMNS_V3 <= line.size) {
                    line[14].convertToDouble() // v3
                } else {
                    Double.NaN // v2以前はスワップなし
                }
            }
            rows.add(row)
        }
        // Returns true even when every line was skipped and nothing was added.
        return true
    }
}

val List<APIGetPositionSummary.Row>.bookTotalPl: Long
    get() {
        // Empty lists total zero; the sum truncates toward zero when converted to Long.
        return this.map { it.floatingPLBook }.fold(0.0) { acc, d -> acc.plus(d) }.toLong()
    }

/**
 * A single NaN swap from a v2 row makes the whole sum NaN, and Kotlin's toLong turns NaN into 0.
 */
val List<APIGetPositionSummary.Row>.totalSwap: Long
    get() {
        return this.map { it.totalSwap }.fold(0.0) { acc, d -> acc.plus(d) }.toLong()
    }

/**
 * Copies field for field. averageOpenRate becomes openRate and floatingPLBook becomes
 * bookFloatingPL; a NaN swap is carried over unchanged.
 */
fun APIGetPositionSummary.Row.toAPIGetPositionListRow(): APIGetPositionList.Row {
    val row = APIGetPositionList.Row()
    row.currencyPairCode = this.currencyPairCode
    row.currencyPairName = this.currencyPairName
    row.buySellType = this.buySellType
    row.buySellName = this.buySellName
    row.initialAmount = this.initialAmount
    row.positionAmount = this.positionAmount
    row.orderAmount = this.orderAmount
    row.openRate = this.averageOpenRate
    row.rate = this.rate
    row.floatingPL = this.floatingPL
    row.bookFloatingPL = this.floatingPLBook
    row.totalSwap = this.totalSwap
    row.bookRate = this.bookRate
    row.margin = this.margin
    row.checkBox = this.checkBox
    return row
}

/**
 * Each row is first converted to a position list row, then paired with its own positionAmount,
 * keeping the list order.
 */
fun List<APIGetPositionSummary.Row>.toSettlementPositionList(): List<SettlementPosition> {
    return this.map {
        SettlementPosition(it.toAPIGetPositionListRow(), it.positionAmount)
    }
}
