package jp.co.ixriria.ispeedfx.fxapi

import android.os.Bundle

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode

/**
 * Quantity still free for new orders, e.g. positionAmount 10000 with orderAmount 3000 gives 7000;
 * it goes negative if orderAmount is larger.
 */
val APIGetPositionList.Row.orderableAmount: Int
    get() {
        return this.positionAmount - this.orderAmount
    }

/**
 * Keys here must match those read in assignFromBundle, or a round trip loses the field.
 */
fun APIGetPositionList.Row.toBundle(): Bundle {
    return Bundle().apply {
        putString("execNumber", execNumber)
        putInt("currencyPairCode", currencyPairCode)
        putString("currencyPairName", currencyPairName)
        putString("buySellType", buySellType.codeString)
        putString("buySellName", buySellName)
        putLong("execDate", execDate)
        putInt("initialAmount", initialAmount)
        putInt("positionAmount", positionAmount)
        putInt("orderAmount", orderAmount)
        putDouble("openRate", openRate)
        putDouble("rate", rate)
        putDouble("floatingPL", floatingPL)
        putDouble("bookFloatingPL", bookFloatingPL)
        putDouble("totalSwap", totalSwap)
        putDouble("bookRate", bookRate)
        putDouble("margin", margin)
        putLong("execNYDate", execNYDate)
        putDouble("plPips", plPips)
        putDouble("netPL", netPL)
    }
}

/**
 * A null bundle leaves the row unchanged, and each missing key falls back to the row's current
 * value.
 */
fun APIGetPositionList.Row.assignFromBundle(bundle: Bundle?) {
    if (bundle == null) return

    execNumber = bundle.getString("execNumber", execNumber)
    currencyPairCode = bundle.getInt("currencyPairCode", currencyPairCode)
    currencyPairName = bundle.getString("currencyPairName", currencyPairName)
    // Throws if fromCodeString returns null for the stored string.
    buySellType = BuySellCode.fromCodeString(bundle.getString("buySellType", buySellType.codeString))!!
    buySellName = bundle.getString("buySellName", buySellName)
    execDate = bundle.getLong("execDate", execDate)
    initialAmount = bundle.getInt("initialAmount", initialAmount)
    positionAmount = bundle.getInt("positionAmount", positionAmount)
    orderAmount = bundle.getInt("orderAmount", orderAmount)
    openRate = bundle.getDouble("openRate", openRate)
    rate = bundle.getDouble("rate", rate)
    floatingPL = bundle.getDouble("floatingPL", floatingPL)
    bookFloatingPL = bundle.getDouble("bookFloatingPL", bookFloatingPL)
    totalSwap = bundle.getDouble("totalSwap", totalSwap)
    bookRate = bundle.getDouble("bookRate", bookRate)
    margin = bundle.getDouble("margin", margin)
    execNYDate = bundle.getLong("execNYDate", execNYDate)
    plPips = bundle.getDouble("plPips", plPips)
    netPL = bundle.getDouble("netPL", netPL)
}


val List<APIGetPositionList.Row>.bookTotalPl: Long
    get() {
        // reduce throws on an empty list. The sum stays Double until toLong, which truncates
        // toward zero and turns NaN into 0, e.g. 1200.7 + -0.2 gives 1200.
        return this.map { it.bookFloatingPL }.reduce { acc, d -> acc.plus(d) }.toLong()
    }

val List<APIGetPositionList.Row>.totalSwap: Long
    get() {
        return this.map { it.totalSwap }.reduce { acc, d -> acc.plus(d) }.toLong()
    }
