/*
 * Builds an execution-list request and parses its response into typed rows. The init block copies
 * each non-null constructor argument into the inherited parameter map under a short key, turning
 * numbers and dates into strings and enum codes into their codeString. getRows takes the response
 * as lines of string fields and reads each line by fixed column position into a Row, which it
 * appends to the caller's list. A line is logged and dropped if it has fewer than 19 fields or if
 * any of its five coded columns fails to parse. Columns 19 to 22 are optional.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.convertToDouble
import jp.co.ixriria.ispeedfx.foundation.extension.convertToIntOrNull
import jp.co.ixriria.ispeedfx.foundation.extension.toStringYYYYMMDD
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OpenCloseKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeTypeCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetExecList(
    currencyPairCode: Int? = null,
    buySell: BuySellCode? = null,
    tradeType: OpenCloseKbnCode? = null,
    from: Long? = null,
    to: Long? = null,
    orderGroupNumber: String? = null,
    branchNumber: String? = null,
    execNumber: String? = null,
    outputCount: Int? = null
) : API() {
    /**
     * Only non-null arguments add a key, so a filter that is left out is absent from the request
     * rather than sent as an empty value.
     */
    init {
        currencyPairCode?.let {
            this.parameter["tkt"] = it.toString()
        }
        buySell?.let {
            this.parameter["bbt"] = it.codeString
        }
        tradeType?.let {
            this.parameter["tht"] = it.codeString
        }
        from?.let {
            // The from and to bounds arrive as Long values and are sent as yfd and ytd in the
            // toStringYYYYMMDD format.
            this.parameter["yfd"] = it.toStringYYYYMMDD()
        }
        to?.let {
            this.parameter["ytd"] = it.toStringYYYYMMDD()
        }
        orderGroupNumber?.let {
            this.parameter["cgk"] = it
        }
        branchNumber?.let {
            this.parameter["brk"] = it
        }
        execNumber?.let {
            this.parameter["execno"] = it
        }
        outputCount?.let {
            this.parameter["cnt"] = it.toString()
        }
    }

    override fun name(): String = "APIGetExecList"

    /**
     * One parsed execution line. The defaults only survive for the four optional trailing fields,
     * which stay "" or 0L when the line is too short to carry them.
     */
    class Row : BaseRow() {
        var execNumber: String = ""
        var currencyPairCode: Int = 0
        var currencyPairName: String = ""
        var tradeType: TradeTypeCode = TradeTypeCode.NORMAL
        var tradeTypeName: String = ""
        var buySellType: BuySellCode = BuySellCode.BUY
        var buySellName: String = ""
        var amountOfOrder: Int = 0
        var execRate: String = ""
        var tradePL: Double = 0.0
        var totalSwap: Double = 0.0
        var tradeFee: Double = 0.0
        var orderDate: Long = 0L
        var execDate: Long = 0L
        var channel: TradeChannelCode = TradeChannelCode.WEB
        var channelName: String = ""
        var bookRateName: String = ""
        var bookTradePL: Double = 0.0
        var pl: Double = 0.0
        var posExecPrice: String = ""
        var posExecDateTime: Long = 0L // 約定日
        var settleExecPrice: String = ""
        var settleExecDateTime: Long = 0L// 決済日
    }

    /**
     * Appends to the given rows list rather than replacing it, so rows already in the list stay in
     * front of the new ones.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        for (line in lines) {
            // Columns 0 to 18 are read unconditionally below, so a shorter line is logged and
            // skipped before any indexing can go out of range.
            if (line.size < 19) {
                App.logW(this.name(), "*** invalid row ${line.toTypedArray().contentToString()}")
                continue
            }
            val row = Row()
            val currencyPairCode = line[1].convertToIntOrNull()
            val tradeType = TradeTypeCode.fromCodeString(line[3])
            val buySellType = BuySellCode.fromCodeString(line[5])
            val amountOfOrder = line[7].convertToIntOrNull()
            val channelCode = TradeChannelCode.fromCodeString(line[14])

            // A line is dropped whole if any of these five values parses to null, so a partly
            // filled Row is never added.
            if (currencyPairCode == null || tradeType == null || buySellType == null || amountOfOrder == null || channelCode == null) {
                App.logW(this.name(), "*** invalid row ${line.toTypedArray().contentToString()}")
                continue
            }

            row.execNumber = line[0]
            row.currencyPairCode = currencyPairCode
            row.currencyPairName = line[2]
            row.tradeType = tradeType
            row.tradeTypeName = line[4]
            row.buySellType = buySellType
            row.buySellName = line[6]
            row.amountOfOrder = amountOfOrder
            row.execRate = line[8]
            // The numeric columns 9, 10, 11, 17 and 18 go through convertToDouble, which returns a
            // plain Double, so they play no part in the validity check above.
            row.tradePL = line[9].convertToDouble()
            row.totalSwap = line[10].convertToDouble()
            row.tradeFee = line[11].convertToDouble()
            row.orderDate = NGDate.dateFromString(line[12])
            row.execDate = NGDate.dateFromString(line[13])
            row.channel = channelCode
            row.channelName = line[15]
            row.bookRateName = line[16]
            row.bookTradePL = line[17].convertToDouble()
            row.pl = line[18].convertToDouble()
            // Columns 19 to 22 are optional. For example, a 20-field line sets posExecPrice from
            // index 19 and leaves the last three fields at their defaults.
            row.posExecPrice = line.getOrElse(19) { row.posExecPrice }
            row.posExecDateTime = line.getOrNull(20)?.let { NGDate.dateFromString(it) } ?: row.posExecDateTime
            row.settleExecPrice = line.getOrElse(21) { row.settleExecPrice }
            row.settleExecDateTime = line.getOrNull(22)?.let { NGDate.dateFromString(it) } ?: row.settleExecDateTime

            rows.add(row)
        }
        // Returns true even when every line was skipped, so an all-invalid response looks the same
        // here as an empty one.
        return true
    }
}
