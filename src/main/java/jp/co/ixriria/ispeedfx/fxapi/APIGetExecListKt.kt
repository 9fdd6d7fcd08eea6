/*
 * Adds derived properties and Bundle conversion to APIGetExecList.Row. toBundle stores every Row
 * field under a key equal to its property name, saving the three code fields as their codeString.
 * assignFromBundle reads those same keys back, turning code strings into codes through
 * fromCodeString. For any key the Bundle lacks, it keeps the row's current value as the default. A
 * row survives the round trip only while both functions use matching keys and value types.
 */
@file:JvmName("APIGetExecListKt")

package jp.co.ixriria.ispeedfx.fxapi

import android.os.Bundle

import jp.co.ixriria.ispeedfx.foundation.extension.convertToDouble
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeTypeCode

/**
 * This reads the label from the channel code itself, not the channelName text that came from the
 * response.
 */
val APIGetExecList.Row.shortChannelName: String
    get() {
        return this.channel.hankakuLabelString
    }

/**
 * Parses bookRateName again on every access, and nothing is cached. Text that is not a number
 * gives whatever convertToDouble yields for it.
 */
val APIGetExecList.Row.bookRate: Double
    get() {
        return this.bookRateName.convertToDouble()
    }

/**
 * Storing each code as its codeString keeps the Bundle limited to strings and primitives.
 */
fun APIGetExecList.Row.toBundle(): Bundle {
    val b = Bundle()
    b.putString("execNumber", this.execNumber)
    b.putInt("currencyPairCode", this.currencyPairCode)
    b.putString("currencyPairName", this.currencyPairName)
    b.putString("tradeType", this.tradeType.codeString)
    b.putString("tradeTypeName", this.tradeTypeName)
    b.putString("buySellType", this.buySellType.codeString)
    b.putString("buySellName", this.buySellName)
    b.putInt("amountOfOrder", this.amountOfOrder)
    b.putString("execRate", this.execRate)
    b.putDouble("tradePL", this.tradePL)
    b.putDouble("totalSwap", this.totalSwap)
    b.putDouble("tradeFee", this.tradeFee)
    b.putLong("orderDate", this.orderDate)
    b.putLong("execDate", this.execDate)
    b.putString("channel", this.channel.codeString)
    b.putString("channelName", this.channelName)
    b.putString("bookRateName", this.bookRateName)
    b.putDouble("bookTradePL", this.bookTradePL)
    b.putDouble("pl", this.pl)
    b.putString("posExecPrice", this.posExecPrice)
    b.putLong("posExecDateTime", this.posExecDateTime)
    b.putString("settleExecPrice", this.settleExecPrice)
    b.putLong("settleExecDateTime", this.settleExecDateTime)
    return b
}

/**
 * A null bundle leaves the row untouched. Otherwise each field is overwritten only when its key is
 * present, because the default passed to every getter is the field's current value.
 */
fun APIGetExecList.Row.assignFromBundle(bundle: Bundle?) {
    bundle?.let {
        this.execNumber = bundle.getString("execNumber", this.execNumber)
        this.currencyPairCode = bundle.getInt("currencyPairCode", this.currencyPairCode)
        this.currencyPairName = bundle.getString("currencyPairName", this.currencyPairName)
        // When the key is missing, the default is the row's own tradeType codeString, so the code
        // maps back to the value the row already had.
        this.tradeType = TradeTypeCode.fromCodeString(bundle.getString("tradeType", this.tradeType.codeString))!!
        this.tradeTypeName = bundle.getString("tradeTypeName", this.tradeTypeName)
        this.buySellType = BuySellCode.fromCodeString(bundle.getString("buySellType", this.buySellType.codeString))!!
        this.buySellName = bundle.getString("buySellName", this.buySellName)
        this.amountOfOrder = bundle.getInt("amountOfOrder", this.amountOfOrder)
        this.execRate = bundle.getString("execRate", this.execRate)
        this.tradePL = bundle.getDouble("tradePL", this.tradePL)
        this.totalSwap = bundle.getDouble("totalSwap", this.totalSwap)
        this.tradeFee = bundle.getDouble("tradeFee", this.tradeFee)
        this.orderDate = bundle.getLong("orderDate", this.orderDate)
        this.execDate = bundle.getLong("execDate", this.execDate)
        this.channel = TradeChannelCode.fromCodeString(bundle.getString("channel", this.channel.codeString))!!
        this.channelName = bundle.getString("channelName", this.channelName)
        this.bookRateName = bundle.getString("bookRateName", this.bookRateName)
        this.bookTradePL = bundle.getDouble("bookTradePL", this.bookTradePL)
        this.pl = bundle.getDouble("pl", this.pl)
        this.posExecPrice = bundle.getString("posExecPrice", this.posExecPrice)
        this.posExecDateTime = bundle.getLong("posExecDateTime", this.posExecDateTime)
        this.settleExecPrice = bundle.getString("settleExecPrice", this.settleExecPrice)
        this.settleExecDateTime = bundle.getLong("settleExecDateTime", this.settleExecDateTime)
    }
}
