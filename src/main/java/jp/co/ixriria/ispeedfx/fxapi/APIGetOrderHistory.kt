/*
 * Builds the order history query from optional filters and turns the response lines into Row
 * objects. The constructor writes each filter that is not null into the inherited parameter map
 * under a short key. getRows then reads each response line by fixed column position and appends a
 * Row for each line that passes validation. The extension functions below give short labels for a
 * Row and copy it to and from an Android Bundle, using the same key for each property in both
 * directions.
 */
package jp.co.ixriria.ispeedfx.fxapi

import android.os.Bundle

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.convertToDouble
import jp.co.ixriria.ispeedfx.foundation.extension.convertToInt
import jp.co.ixriria.ispeedfx.foundation.extension.convertToIntOrNull
import jp.co.ixriria.ispeedfx.foundation.extension.toStringYYYYMMDD
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.CancelReasonCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.CorrectCancelFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OpenCloseKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderStatusCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderStatusCode2
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderTypeCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

/**
 * FX注文照会API
 */
class APIGetOrderHistory(
    currencyPairCode: Int? = null,
    buySell: BuySellCode? = null,
    orderStatus: OrderStatusCode? = null,
    from: Long? = null,
    to: Long? = null,
    orderGroupNumber: String? = null,
    branchNumber: String? = null,
    tradeType: OpenCloseKbnCode? = null,
    correctCancelFlag: CorrectCancelFlagCode? = null,
    exOrderGroupNumber: String? = null,
    exBranchNumber: String? = null,
    cnt: Int? = null,
) : API() {
    /**
     * getRows uses this name as the log tag when it skips a bad line.
     */
    override fun name(): String {
        return "APIGetOrderHistory"
    }

    /**
     * オーダー履歴
     */
    class Row : BaseRow() {
        /** 注文グループ番号 */
        var orderGroupNumber: String = ""

        /** 注文枝番 */
        var branchNumber: String = ""

        /** 注文番号 */
        var orderNumber: Int = 0

        /** ユニークID */
        var orderUniqueNumber: String = ""

        /** 注文パターン */
        var orderPattern: OrderTypeCode = OrderTypeCode.SINGLE

        /**
         * Set from pattern.labelString in getRows, not from a response column; column 4 is never
         * read.
         */
        var orderPatternName: String = ""

        /** 通貨ペアコード */
        var currencyPairCode: Int = 0

        /** 通貨ペア名 */
        var currencyPairName: String = ""

        /** 取引種別 */
        var tradeType: OpenCloseKbnCode = OpenCloseKbnCode.OPEN

        /** 取引種別名 */
        var tradeTypeName: String = ""

        /** 売買区分 */
        var buySell: BuySellCode = BuySellCode.BUY

        /** 売買区分名 */
        var buySellName: String = ""

        /** 注文日 */
        var orderDate: Long = 0L

        /** 執行条件 */
        var execCondition: ExecutionConditionCode = ExecutionConditionCode.LIMIT

        /** 執条名 */
        var execConditionName: String = ""

        /** 注文数量 */
        var amountOfOrder: Int = 0

        /** 発注レート */
        var orderRate: Double = 0.0

        /** トレール幅 */
        var trailRange: Double = 0.0

        /** 約定レート（約定日時） */
        var execRate: String = ""

        /** 有効期限 */
        var expirationDate: ExpirationCode = ExpirationCode.GTC

        /**
         * Display text taken as sent from column 19. It is not derived from expirationDate.
         */
        var expirationDateName: String = ""

        /** 注文ステータス */
        var orderStatus: OrderStatusCode2 = OrderStatusCode2.CANCELLED

        /**
         * Display text from column 21, kept alongside the parsed orderStatus code.
         */
        var orderStatusName: String = ""

        /** 取消理由 */
        var cancelReason: CancelReasonCode = CancelReasonCode.ORDER_CANCEL

        /** 取引チャネル */
        var channel: TradeChannelCode = TradeChannelCode.WEB

        /**
         * Display text from column 24. getShortChannelName gives the code's own short label
         * instead.
         */
        var channelName: String = ""

        /** 訂正取消フラグ */
        var correctCancelFlag: CorrectCancelFlagCode = CorrectCancelFlagCode.INACTIVE

        /** 決済レート */
        var positionRate: Double = 0.0

        /** 決済日時 */
        var positionDate: Long = 0L

        /** ポジション番号 */
        var positionNo: String = ""
    }

    /**
     * Each argument that is not null adds exactly one entry, and a null argument leaves its key
     * absent. For example, APIGetOrderHistory(currencyPairCode = 5, cnt = 50) sets only "tkt" =
     * "5" and "cnt" = "50". Enum filters are sent as their codeString.
     */
    init {
        currencyPairCode?.run { parameter["tkt"] = this.toString() }
        buySell?.run { parameter["bbt"] = buySell.codeString }
        orderStatus?.run { parameter["cms"] = orderStatus.codeString }
        from?.run { parameter["cfd"] = from.toStringYYYYMMDD() }
        to?.run { parameter["ctd"] = to.toStringYYYYMMDD() }
        orderGroupNumber?.run { parameter["cgk"] = orderGroupNumber }
        branchNumber?.run { parameter["brk"] = branchNumber }
        tradeType?.run { parameter["oat"] = tradeType.codeString }
        correctCancelFlag?.run { parameter["caf"] = correctCancelFlag.codeString }
        // The "ex."-prefixed keys carry a second group number and branch pair, separate from "cgk"
        // and "brk".
        exOrderGroupNumber?.run { parameter["ex.cgk"] = exOrderGroupNumber }
        exBranchNumber?.run { parameter["ex.brk"] = exBranchNumber }
        cnt?.run { parameter["cnt"] = cnt.toString() }
    }


    /**
     * Appends to the caller's list without clearing it. A bad line is logged and skipped; it does
     * not stop the loop. Returns true in every case, including empty input or every line being
     * rejected.
     */
    override fun getRows(lines: List<List<String>>,
                         rows: MutableList<BaseRow>): Boolean {
        for (line in lines) {
            // 列0〜28を参照するため29列必要
            if (line.size < 29) {
                // Logs the whole line so the rejected columns can be seen.
                App.writeLog(this.name(), "*** invalid row ${line.toTypedArray().contentToString()}")
                continue
            }
            // Columns 2, 3, 7, 9, 12, 14, 18, 20, 22, 23 and 25 are parsed with OrNull or
            // fromCodeString converters. These give null on unreadable input, which the check
            // below treats as a rejected line.
            val number = line[2].convertToIntOrNull()
            val pattern = OrderTypeCode.fromCodeString(line[3])
            val type = OpenCloseKbnCode.fromCodeString(line[7])
            val buySell = BuySellCode.fromCodeString(line[9])
            val execCondition = ExecutionConditionCode.fromCodeString(line[12])
            val amount = line[14].convertToIntOrNull()
            val expriationDate = ExpirationCode.fromCodeString(line[18])
            val orderStatus = OrderStatusCode2.fromCodeString(line[20])
            val cancelReason = CancelReasonCode.fromCodeString(line[22])
            val channel = TradeChannelCode.fromCodeString(line[23])
            val collectCancelFlag = CorrectCancelFlagCode.fromCodeString(line[25])

            // 必須項目
            if (number == null ||
                pattern == null ||
                type == null ||
                buySell == null ||
                execCondition == null ||
                amount == null ||
                expriationDate == null ||
                orderStatus == null ||
                cancelReason == null ||
                channel == null ||
                collectCancelFlag == null) {
                // Any one null among the required fields drops the whole line. Columns 5, 15, 16
                // and 26 use the non-null converters, and columns 11 and 27 use dateFromString, so
                // they are not part of this check.
                App.writeLog(this.name(), "*** invalid row ${line.toTypedArray().contentToString()}")
                continue
            }

            // Columns map one-to-one onto properties, except that column 4 is skipped and
            // orderUniqueNumber is derived.
            val row = Row().apply {
                orderGroupNumber = line[0]
                branchNumber = line[1]
                orderNumber = number
                // Plain concatenation with no separator: group "123" and branch "01" give "12301".
                orderUniqueNumber = line[0] + line[1]
                orderPattern = pattern
                orderPatternName = pattern.labelString
                currencyPairCode = line[5].convertToInt()
                currencyPairName = line[6]
                tradeType = type
                tradeTypeName = line[8]
                this.buySell = buySell
                buySellName = line[10]
                // The order date string in column 11 is turned into a Long by
                // NGDate.dateFromString. positionDate below uses the same conversion on column 27.
                orderDate = NGDate.dateFromString(line[11])
                this.execCondition = execCondition
                execConditionName = line[13]
                amountOfOrder = amount
                orderRate = line[15].convertToDouble()
                trailRange = line[16].convertToDouble()
                // Kept as the raw column 17 text, unlike the other rate columns, which are parsed
                // to Double.
                execRate = line[17]
                expirationDate = expriationDate
                expirationDateName = line[19]
                this.orderStatus = orderStatus
                orderStatusName = line[21]
                this.cancelReason = cancelReason
                this.channel = channel
                channelName = line[24]
                // collectCancelFlag was already validated as not null above, so it is assigned
                // directly.
                correctCancelFlag = collectCancelFlag
                positionRate = line[26].convertToDouble()
                positionDate = NGDate.dateFromString(line[27])
                positionNo = line[28]
            }
            // Only rows that passed both the length check and the required-field check reach the
            // list.
            rows.add(row)
        }
        return true
    }

}

/**
 * Returns the enum's hankakuLabelString rather than execConditionName, which is the response's own
 * text.
 */
fun APIGetOrderHistory.Row.getShortExecConditionName(): String {
    return execCondition.hankakuLabelString
}


/**
 * Short label comes from the OrderStatusCode2 value, not from orderStatusName.
 */
fun APIGetOrderHistory.Row.getShortOrderStatus(): String {
    return orderStatus.hankakuLabelString
}


/**
 * Short label comes from the OrderTypeCode value itself.
 */
fun APIGetOrderHistory.Row.getShortOrderPattern(): String {
    return orderPattern.hankakuLabelString
}


/**
 * Short label comes from the TradeChannelCode value, not from channelName.
 */
fun APIGetOrderHistory.Row.getShortChannelName(): String {
    return channel.hankakuLabelString
}


/**
 * Enum properties are stored as their codeString, so assignFromBundle can rebuild them with
 * fromCodeString. Each key equals the property name, and the two functions must keep the same keys
 * for a round trip to work.
 */
fun APIGetOrderHistory.Row.toBundle(): Bundle {

    val bundle = Bundle()

    bundle.putString("orderGroupNumber", orderGroupNumber)
    bundle.putString("branchNumber", branchNumber)
    bundle.putInt("orderNumber", orderNumber)
    bundle.putString("orderUniqueNumber", orderUniqueNumber)

    bundle.putString("orderPattern", orderPattern.codeString)
    bundle.putString("orderPatternName", orderPatternName)
    bundle.putInt("currencyPairCode", currencyPairCode)
    bundle.putString("currencyPairName", currencyPairName)

    bundle.putString("tradeType", tradeType.codeString)
    bundle.putString("tradeTypeName", tradeTypeName)
    bundle.putString("buySell", buySell.codeString)
    bundle.putString("buySellName", buySellName)
    bundle.putLong("orderDate", orderDate)
    bundle.putString("execCondition", execCondition.codeString)
    bundle.putString("execConditionName", execConditionName)
    bundle.putInt("amountOfOrder", amountOfOrder)
    bundle.putDouble("orderRate", orderRate)
    bundle.putDouble("trailRange", trailRange)
    bundle.putString("execRate", execRate)
    bundle.putString("expirationDate", expirationDate.codeString)
    bundle.putString("expirationDateName", expirationDateName)
    bundle.putString("orderStatus", orderStatus.codeString)
    bundle.putString("orderStatusName", orderStatusName)
    bundle.putString("cancelReason", cancelReason.codeString)

    bundle.putString("channel", channel.codeString)
    bundle.putString("channelName", channelName)

    bundle.putString("correctCancelFlag", correctCancelFlag.codeString)
    bundle.putDouble("positionRate", positionRate)
    bundle.putLong("positionDate", positionDate)
    bundle.putString("positionNo", positionNo)

    return bundle
}


/**
 * A null bundle leaves the row unchanged. For each key, the row's current value is passed as the
 * default, so a missing key keeps that value.
 */
fun APIGetOrderHistory.Row.assignFromBundle(bundle: Bundle?) {

    if (bundle == null)
        return

    // Bundle.getString with a default returns the default when the key is absent or maps to null.
    orderGroupNumber = bundle.getString("orderGroupNumber", orderGroupNumber)
    branchNumber = bundle.getString("branchNumber", branchNumber)
    orderNumber = bundle.getInt("orderNumber", orderNumber)
    orderUniqueNumber = bundle.getString("orderUniqueNumber", orderUniqueNumber)

    // The !! throws if the stored string is not a code known to fromCodeString, for example text
    // written by something other than toBundle. The same applies to each enum line below.
    orderPattern = OrderTypeCode.fromCodeString(bundle.getString("orderPattern", orderPattern.codeString))!!
    orderPatternName = bundle.getString("orderPatternName", orderPatternName)
    currencyPairCode = bundle.getInt("currencyPairCode", currencyPairCode)
    currencyPairName = bundle.getString("currencyPairName", currencyPairName)

    tradeType = OpenCloseKbnCode.fromCodeString(bundle.getString("tradeType", tradeType.codeString))!!
    tradeTypeName = bundle.getString("tradeTypeName", tradeTypeName)
    buySell = BuySellCode.fromCodeString(bundle.getString("buySell", buySell.codeString))!!
    buySellName = bundle.getString("buySellName", buySellName)
    // Longs, ints and doubles are read back with the matching typed getter that toBundle used to
    // store them.
    orderDate = bundle.getLong("orderDate", orderDate)
    execCondition = ExecutionConditionCode.fromCodeString(bundle.getString("execCondition", execCondition.codeString))!!
    execConditionName = bundle.getString("execConditionName", execConditionName)
    amountOfOrder = bundle.getInt("amountOfOrder", amountOfOrder)
    orderRate = bundle.getDouble("orderRate", orderRate)
    trailRange = bundle.getDouble("trailRange", trailRange)
    execRate = bundle.getString("execRate", execRate)
    expirationDate = ExpirationCode.fromCodeString(bundle.getString("expirationDate", expirationDate.codeString))!!
    expirationDateName = bundle.getString("expirationDateName", expirationDateName)
    orderStatus = OrderStatusCode2.fromCodeString(bundle.getString("orderStatus", orderStatus.codeString))!!
    orderStatusName = bundle.getString("orderStatusName", orderStatusName)
    cancelReason = CancelReasonCode.fromCodeString(bundle.getString("cancelReason", cancelReason.codeString))!!

    channel = TradeChannelCode.fromCodeString(bundle.getString("channel", channel.codeString))!!
    channelName = bundle.getString("channelName", channelName)

    // The last enum is restored the same way. The three fields after it are copied back directly
    // without conversion.
    correctCancelFlag = CorrectCancelFlagCode.fromCodeString(bundle.getString("correctCancelFlag", correctCancelFlag.codeString))!!
    positionRate = bundle.getDouble("positionRate", positionRate)
    positionDate = bundle.getLong("positionDate", positionDate)
    positionNo = bundle.getString("positionNo", positionNo)
}
