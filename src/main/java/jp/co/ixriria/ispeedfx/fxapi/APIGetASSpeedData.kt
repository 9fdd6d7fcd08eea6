/*
 * Turns a polling response into one HeaderRow followed by BodyRow entries. getRows reads the first
 * line as the header: order power, then two conversion blocks that each hold a symbol code, bid,
 * ask and pattern. If the header is missing or invalid, the method returns false and adds nothing.
 * Each later line becomes a BodyRow, or is logged and skipped when invalid. The init block sets
 * the request parameters and marks the API for polling at an interval of 1.0.
 */
package jp.co.ixriria.ispeedfx.fxapi

import java.util.Arrays
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.convertToDouble
import jp.co.ixriria.ispeedfx.foundation.extension.convertToIntOrNull
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ConvPtnCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

// 1行目に見出し。その下は建玉明細
class APIGetASSpeedData(currencyPairCode: Int): API() {
    override fun name(): String {
        return "APIGetASSpeedData"
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        // An empty response counts as a failure, and rows is left untouched.
        if (lines.isEmpty()) { return false }

        val firstLine = lines.first()
        // The header needs columns 0 to 8. The two conversion blocks start at index 1 and index 5,
        // and each is laid out as symbol code, bid, ask, pattern.
        if (firstLine.size < 9) {
            App.w(name(), "*** invalid row ${Arrays.toString(firstLine.toTypedArray())}")
            return false
        }
        val row = HeaderRow()
        val convSymbolCode1st = firstLine[1].convertToIntOrNull()
        val convPattern1st = ConvPtnCode.fromCodeString(firstLine[4])
        val convSymbolCode2nd = firstLine[5].convertToIntOrNull()
        val convPattern2nd = ConvPtnCode.fromCodeString(firstLine[8])
        // Only the symbol codes and patterns are checked here. Columns 0, 2, 3, 6 and 7 are taken
        // as convertToDouble returns them.
        if (convSymbolCode1st == null || convPattern1st == null || convSymbolCode2nd == null || convPattern2nd == null) {
            App.w(name(), "*** invalid row ${Arrays.toString(firstLine.toTypedArray())}")
            return false
        }
        row.orderPower      = firstLine[0].convertToDouble()
        row.convBid1st      = firstLine[2].convertToDouble()
        row.convAsk1st      = firstLine[3].convertToDouble()
        row.convBid2nd      = firstLine[6].convertToDouble()
        row.convAsk2nd      = firstLine[7].convertToDouble()
        row.convSymbolCode1st   = convSymbolCode1st
        row.convPattern1st      = convPattern1st
        row.convSymbolCode2nd   = convSymbolCode2nd
        row.convPattern2nd      = convPattern2nd
        // The header goes into rows ahead of every body row added by this call.
        rows.add(row)

        // The loop starts at 1 because index 0 was the header. A bad body line is skipped rather
        // than treated as fatal. For example, a header plus two malformed lines still returns true
        // with only the HeaderRow added.
        for (k in 1 until lines.size) {
            val columnList = lines[k]
            if (columnList.size < 5) {
                App.w(name(), "*** invalid row ${Arrays.toString(columnList.toTypedArray())}")
                continue
            }
            val bodyRow = BodyRow()
            // This value is read from column 0 of each line. It does not depend on the
            // currencyPairCode passed to the constructor.
            val currencyPairCode = columnList[0].convertToIntOrNull()
            val buySell = BuySellCode.fromCodeString(columnList[1])
            val contractQuantity = columnList[2].convertToIntOrNull()
            if (currencyPairCode == null || buySell == null || contractQuantity == null) {
                App.w(name(), "*** invalid row ${Arrays.toString(columnList.toTypedArray())}")
                continue
            }
            bodyRow.currencyPairCode = currencyPairCode
            bodyRow.buySell          = buySell
            bodyRow.quantity         = contractQuantity
            bodyRow.averageRate      = columnList[3].convertToDouble()
            bodyRow.bookPL           = columnList[4].convertToDouble()
            rows.add(bodyRow)
        }
        return true
    }

    /**
     * Every field is overwritten in getRows before the row is added, so these defaults never reach
     * rows.
     */
    class HeaderRow: BaseRow() {
        var orderPower = 0.0
        var convSymbolCode1st = 0
        var convBid1st = 0.0
        var convAsk1st = 0.0
        var convPattern1st = ConvPtnCode.NO_CONV
        var convSymbolCode2nd = 0
        var convBid2nd = 0.0
        var convAsk2nd = 0.0
        var convPattern2nd = ConvPtnCode.NO_CONV
    }

    class BodyRow: BaseRow() {
        var currencyPairCode = 0
        var buySell = BuySellCode.BUY
        var quantity = 0
        var averageRate = 0.0
        var bookPL = 0.0
    }

    /**
     * The constructor's currency pair code is sent as the "tkt" parameter.
     */
    init {
        parameter["tkt"] = currencyPairCode.toString()
        parameter["version"] = apiVersion
        interval = 1.0
        isPollingAPI = true
    }
}
