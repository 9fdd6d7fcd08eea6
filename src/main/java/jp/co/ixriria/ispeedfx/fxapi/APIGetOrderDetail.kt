/*
 * Parses the CSV response of an order-detail request into typed rows. The constructor puts the
 * order group and branch numbers into the inherited request parameters under "cgk" and "brk".
 * getRows turns each response line of at least 35 fields into a Row: code columns go through each
 * code enum's fromCodeString, and text columns go straight into the matching display-name fields.
 * Lines that are too short, or whose required integer or code columns fail to parse, are logged
 * and skipped. The orderUniqueNumber extension joins the group and branch numbers into one string
 * key.
 */
package jp.co.ixriria.ispeedfx.fxapi

import java.util.Arrays

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.convertToDouble
import jp.co.ixriria.ispeedfx.foundation.extension.convertToInt
import jp.co.ixriria.ispeedfx.foundation.extension.convertToIntOrNull
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.CancelReasonCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderReasonCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderStatusCode2
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderTypeCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeTypeCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetOrderDetail(orderGroupNumber: String, branchNumber: String) : API() {
    /**
     * One parsed order record; each code field is followed by a name field that getRows fills from
     * the column after the code, and the defaults shown only survive on a Row built outside
     * getRows.
     */
    class Row : BaseRow() {
        var orderGroupNumber = ""
        var branchNumber = ""
        var orderNumber = 0
        var orderPattern = OrderTypeCode.SINGLE
        var orderPatternName = ""
        var updateCount = 0
        var updateType = OrderReasonCode.ORDER
        var updateName = ""
        var currencyPairCode = 0
        var currencyPairName = ""

        var tradeType = TradeTypeCode.NORMAL
        var tradeTypeName = ""
        var buySell = BuySellCode.BUY
        var buySellName = ""
        var orderDate = 0L
        var execCondition = ExecutionConditionCode.LIMIT
        var execConditionName = ""
        var orderAmount = 0
        var orderRate = 0.0
        var trailRange = 0.0
        var execDate = 0L
        var execRate = 0.0
        var expirationDate = ExpirationCode.GTC
        var expirationDateName = ""
        var orderStatus = OrderStatusCode2.CANCELLED
        var orderStatusName = ""
        var tradePL = 0.0
        var swapPL = 0.0
        var tradeFee = 0.0
        var cancelReason = CancelReasonCode.VOID

        var channel = TradeChannelCode.WEB

        var channelName = ""
        var lastUpdate = 0L
        var positionRate = 0.0
        var positionDate = 0L
    }

    /**
     * Appends one Row per accepted line to rows and returns true no matter how many lines were
     * skipped; an empty lines list also returns true and adds nothing.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        for (csv in lines) {
            // The highest index read is 34, so a line of 35 fields is the minimum that can be
            // indexed; any extra trailing fields are ignored.
            if (csv.size < 35) {
                App.logD(name(), "*** invalid row ${Arrays.toString(csv.toTypedArray())}")
                continue
            }
            // Required columns are parsed first with conversions that yield null on failure, so
            // one bad value rejects the whole line; for example, a non-numeric value at index 2
            // makes the line skip.
            val orderNumber = csv[2].convertToIntOrNull()
            val orderPattern = OrderTypeCode.fromCodeString(csv[3])
            val updateCount = csv[5].convertToIntOrNull()
            val updateType = OrderReasonCode.fromCodeString((csv[6]))
            val tradeType = TradeTypeCode.fromCodeString(csv[10])
            val buySell = BuySellCode.fromCodeString(csv[12])
            val execCondition = ExecutionConditionCode.fromCodeString(csv[15])
            val orderAmount = csv[17].convertToIntOrNull()
            val expirationDate = ExpirationCode.fromCodeString(csv[22])
            val orderStatus = OrderStatusCode2.fromCodeString(csv[24])
            val cancelReason = CancelReasonCode.fromCodeString(csv[29])
            val channel = TradeChannelCode.fromCodeString(csv[30])
            // After this check Kotlin smart-casts these vals to non-null, which lets the apply
            // block assign them to the non-null Row fields.
            if (    orderNumber == null ||
                    orderPattern == null ||
                    updateCount == null ||
                    updateType == null ||
                    tradeType == null ||
                    buySell == null ||
                    execCondition == null ||
                    orderAmount == null ||
                    expirationDate == null ||
                    orderStatus == null ||
                    cancelReason == null ||
                    channel == null
            ){
                App.logD(name(), "*** invalid row ${Arrays.toString(csv.toTypedArray())}")
                continue
            }

            val row = Row().apply {
                this.orderGroupNumber = csv[0]
                this.branchNumber = csv[1]
                this.orderNumber = orderNumber
                this.orderPattern = orderPattern
                this.orderPatternName = csv[4]
                this.updateCount = updateCount
                this.updateType = updateType
                this.updateName = csv[7]
                // Unlike the columns checked above, this and the later numeric and date columns
                // are not validated here, so a malformed value in them never causes the line to be
                // skipped.
                this.currencyPairCode = csv[8].convertToInt()
                this.currencyPairName = csv[9]

                this.tradeType = tradeType
                this.tradeTypeName = csv[11]
                this.buySell = buySell
                this.buySellName = csv[13]
                // Date columns are turned into Long values by NGDate.dateFromString, as are
                // execDate, lastUpdate and positionDate below.
                this.orderDate = NGDate.dateFromString(csv[14])
                this.execCondition = execCondition
                this.execConditionName = csv[16]
                this.orderAmount = orderAmount
                this.orderRate = csv[18].convertToDouble()
                this.trailRange = csv[19].convertToDouble()
                this.execDate = NGDate.dateFromString(csv[20])
                this.execRate = csv[21].convertToDouble()
                this.expirationDate = expirationDate
                this.expirationDateName = csv[23]
                this.orderStatus = orderStatus
                this.orderStatusName = csv[25]
                this.tradePL = csv[26].convertToDouble()
                this.swapPL = csv[27].convertToDouble()
                this.tradeFee = csv[28].convertToDouble()
                this.cancelReason = cancelReason

                this.channel = channel
                this.channelName = csv[31]
                this.lastUpdate = NGDate.dateFromString(csv[32])
                this.positionRate = csv[33].convertToDouble()
                this.positionDate = NGDate.dateFromString(csv[34])
            }
            rows.add(row)
        }
        return true
    }

    /**
     * Fills the request parameters from the constructor arguments; the response later parsed by
     * getRows is expected to describe this group and branch.
     */
    init {
        parameter.apply {
            this["cgk"] = orderGroupNumber
            this["brk"] = branchNumber
        }
    }

    /**
     * Also used as the tag for the invalid-row log lines in getRows.
     */
    override fun name(): String {
        return "APIGetOrderDetail"
    }
}

/**
 * Plain concatenation with no separator, e.g. group "A100" and branch "01" give "A10001".
 */
val APIGetOrderDetail.Row.orderUniqueNumber: String
    get() {
        return "$orderGroupNumber$branchNumber"
    }
