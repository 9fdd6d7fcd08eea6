package jp.co.ixriria.ispeedfx.fxapi

import android.os.Bundle

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.CancelReasonCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.CorrectCancelFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OpenCloseKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderStatusCode2
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderTypeCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode


/**
 * Concatenates with no separator, so group "123" and branch "01" give "12301".
 */
val APIGetOrderHistory.Row.orderUniqueNumber: String
    get() {
        return orderGroupNumber + branchNumber
    }

/**
 * These short* getters return the code's hankakuLabelString, not the server-supplied *Name text.
 */
val APIGetOrderHistory.Row.shortExecConditionName: String
    get() {
        return execCondition.hankakuLabelString
    }


val APIGetOrderHistory.Row.shortOrderStatus: String
    get() {
        return orderStatus.hankakuLabelString
    }


val APIGetOrderHistory.Row.shortOrderPattern: String
    get() {
        return orderPattern.hankakuLabelString
    }


val APIGetOrderHistory.Row.shortChannelName: String
    get() {
        return channel.hankakuLabelString
    }


/**
 * Code-typed fields are stored as their codeString and the matching *Name text is stored beside
 * them. Every key here must match the key read back in assignFromBundle.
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
 * Each read passes the row's current value as the default, so a key absent from the bundle leaves
 * that field unchanged. A null bundle changes nothing.
 */
fun APIGetOrderHistory.Row.assignFromBundle(bundle: Bundle?) {

    if (bundle == null)
        return

    orderGroupNumber = bundle.getString("orderGroupNumber", orderGroupNumber)
    branchNumber = bundle.getString("branchNumber", branchNumber)
    orderNumber = bundle.getInt("orderNumber", orderNumber)
    orderUniqueNumber = bundle.getString("orderUniqueNumber", orderUniqueNumber)

    // fromCodeString yields null for a code string it does not know, and !! then throws
    // NullPointerException. The same holds for every code-typed field below.
    orderPattern = OrderTypeCode.fromCodeString(bundle.getString("orderPattern", orderPattern.codeString))!!
    orderPatternName = bundle.getString("orderPatternName", orderPatternName)
    currencyPairCode = bundle.getInt("currencyPairCode", currencyPairCode)
    currencyPairName = bundle.getString("currencyPairName", currencyPairName)

    tradeType = OpenCloseKbnCode.fromCodeString(bundle.getString("tradeType", tradeType.codeString))!!
    tradeTypeName = bundle.getString("tradeTypeName", tradeTypeName)
    buySell = BuySellCode.fromCodeString(bundle.getString("buySell", buySell.codeString))!!
    buySellName = bundle.getString("buySellName", buySellName)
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

    correctCancelFlag = CorrectCancelFlagCode.fromCodeString(bundle.getString("correctCancelFlag", correctCancelFlag.codeString))!!
    positionRate = bundle.getDouble("positionRate", positionRate)
    positionDate = bundle.getLong("positionDate", positionDate)
    positionNo = bundle.getString("positionNo", positionNo)
}
