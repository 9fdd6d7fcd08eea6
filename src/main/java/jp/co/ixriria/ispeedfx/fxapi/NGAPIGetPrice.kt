/*
 * Defines the price API and the price row shape shared by two sources. The API's getRows adds no
 * rows, so each row comes from elsewhere: SocketRow holds values that callers assign, and PLRow
 * reads every value through from a wrapped APIGetMarketInfo.Row. A currencyPairCode of 0 or below
 * means every pair is wanted, and isTargetCurrencyPairCode filters on that basis. calcSpread works
 * on either row kind through the abstract Row.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.foundation.NGMath
import jp.co.ixriria.ispeedfx.foundation.TickIndicator
import jp.co.ixriria.ispeedfx.ng.BaseRow

class NGAPIGetPrice(val currencyPairCode: Int = 0) : API() {

    override fun name() = "APIGetPrice"

    /**
     * Only a positive code narrows the request, so the default 0 or any negative value means all
     * pairs.
     */
    val isSingleTarget: Boolean
        get() = currencyPairCode > 0

    /**
     * Example: with currencyPairCode 0 every code passes, but with 3 only 3 passes.
     */
    fun isTargetCurrencyPairCode(currencyPairCode: Int): Boolean =
    !isSingleTarget || this.currencyPairCode == currencyPairCode


    /**
     * Ignores lines, leaves rows unchanged and always reports success.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        return true
    }

    abstract class Row : BaseRow() {
        abstract val currencyPairCode: Int
        abstract val bidOpen: Double
        abstract val askOpen: Double
        abstract val bidHigh: Double
        abstract val askHigh: Double
        abstract val bidLow: Double
        abstract val askLow: Double
        abstract val bidClose: Double
        abstract val askClose: Double
        abstract val bidCloseChange: Double
        abstract val askCloseChange: Double
        abstract val bidCloseDate: Long
        abstract val askCloseDate: Long
        abstract val sellSwap: Double
        abstract val buySwap: Double
        abstract val margin: Double
        /**
         * These four fields are plain vars on Row, so PLRow does not take them from the market
         * info either; they stay NEUTRAL and 0.0 until something assigns them.
         */
        var bidIndicator: TickIndicator = TickIndicator.NEUTRAL
        var askIndicator: TickIndicator = TickIndicator.NEUTRAL
        var bidPreviousClose: Double = 0.toDouble()
        var askPreviousClose: Double = 0.toDouble()
    }

    class SocketRow : Row() {
        override var currencyPairCode: Int = 0
        /**
         * marginRatio is not declared on Row, so it can be read only through a SocketRow
         * reference.
         */
        var marginRatio: Double = 0.toDouble()
        override var bidOpen: Double = 0.toDouble()
        override var askOpen: Double = 0.toDouble()
        override var bidHigh: Double = 0.toDouble()
        override var askHigh: Double = 0.toDouble()
        override var bidLow: Double = 0.toDouble()
        override var askLow: Double = 0.toDouble()
        override var bidClose: Double = 0.toDouble()
        override var askClose: Double = 0.toDouble()
        override var bidCloseChange: Double = 0.toDouble()
        override var askCloseChange: Double = 0.toDouble()
        override var bidCloseDate: Long = 0.toLong()
        override var askCloseDate: Long = 0.toLong()
        override var sellSwap: Double = 0.toDouble()
        override var buySwap: Double = 0.toDouble()
        override var margin: Double = 0.toDouble()
    }

    /**
     * Each getter reads getMarketInfoRow on every access, so assigning a new market info row
     * switches all values at once.
     */
    class PLRow(var getMarketInfoRow: APIGetMarketInfo.Row) : Row() {
        override val currencyPairCode: Int
            get() = getMarketInfoRow.currencyPairCode
        override val bidOpen: Double
            get() = getMarketInfoRow.bidOpen
        override val askOpen: Double
            get() = getMarketInfoRow.askOpen
        override val bidHigh: Double
            get() = getMarketInfoRow.bidHigh
        override val askHigh: Double
            get() = getMarketInfoRow.askHigh
        override val bidLow: Double
            get() = getMarketInfoRow.bidLow
        override val askLow: Double
            get() = getMarketInfoRow.askLow
        override val bidClose: Double
            get() = getMarketInfoRow.bidClose
        override val askClose: Double
            get() = getMarketInfoRow.askClose
        override val bidCloseChange: Double
            get() = getMarketInfoRow.bidCloseChange
        override val askCloseChange: Double
            get() = getMarketInfoRow.askCloseChange
        override val bidCloseDate: Long
            get() = getMarketInfoRow.bidCloseDate
        override val askCloseDate: Long
            get() = getMarketInfoRow.askCloseDate
        override val sellSwap: Double
            get() = getMarketInfoRow.sellSwap
        override val buySwap: Double
            get() = getMarketInfoRow.buySwap
        override val margin: Double
            get() = getMarketInfoRow.margin
    }

}

/**
 * Only the closing bid and ask feed the spread, and decimalDigits is passed through unchanged.
 */
fun NGAPIGetPrice.Row.calcSpread(decimalDigits: Int): Double = NGMath.calcSpread(decimalDigits, bidClose, askClose)
