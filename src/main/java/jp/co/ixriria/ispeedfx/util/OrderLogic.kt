/*
 * Stateless order helpers for currency pairs. They compute estimated profit or loss and its text,
 * decide whether a new order is a limit or a stop, pick the quote side for new and settlement
 * rates, and find the quantity margin allows. The text and quantity helpers fall back to a hyphen
 * or 0 when symbol or margin data is missing.
 */
package jp.co.ixriria.ispeedfx.util

import android.content.Context

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.NGMath
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.ng.symbol
import kotlin.math.max
import kotlin.math.min

object OrderLogic {

    fun calculateEstimatedPL(buySellCode: BuySellCode, quantity: Int, newRate: Double, settlementRate: Double): Double {

        // A sell profits when the rate falls, so the sign flips: BUY 1000 at 100.0 settled at
        // 100.5 gives 500, and SELL gives -500.
        val mulSignForProfit = if (buySellCode == BuySellCode.BUY) 1.0 else -1.0

        return (quantity.toDouble() * (settlementRate - newRate) * mulSignForProfit)
    }

    fun getEstimatedPLString(context: Context, currencyPairCode: Int, estimatedPl: Double?, currencyNameVisible: Boolean = true): String {

        val hyphen = context.getString(R.string.hyphen)

        val mInfo = symbol(currencyPairCode) ?: return hyphen

        // Null or NaN amounts fall through to the hyphen. Other amounts use the pair's
        // bookDecimalDigits, followed by its localized name2 when requested.
        val plStr = if (estimatedPl != null && !estimatedPl.isNaN()) {
            when (currencyNameVisible) {
                true -> {
                    val unit = symbol(currencyPairCode)?.name2?.getLocalized() ?: ""
                    "${estimatedPl.format(mInfo.bookDecimalDigits, true, true)} $unit"
                }
                false -> estimatedPl.format(mInfo.bookDecimalDigits, true, true)
            }
        } else {
            null
        }

        return plStr ?: hyphen
    }

    fun getNewLimitOrStopLoss(buySellCode: BuySellCode, currentRate: Double, orderRate: Double): ExecutionConditionCode {
        return when (buySellCode) {
            BuySellCode.BUY -> {
                // A buy at or above the current rate is a stop and one below it a limit; a sell is
                // the reverse. So an equal rate counts as STOP for BUY and LIMIT for SELL.
                if (orderRate >= currentRate) ExecutionConditionCode.STOP
                else ExecutionConditionCode.LIMIT
            }
            BuySellCode.SELL -> {
                if (orderRate >= currentRate) ExecutionConditionCode.LIMIT
                else ExecutionConditionCode.STOP
            }
        }
    }

    fun isNewLimit(buySellCode: BuySellCode, currentRate: Double, orderRate: Double): Boolean {
        return getNewLimitOrStopLoss(buySellCode, currentRate, orderRate) == ExecutionConditionCode.LIMIT
    }

    fun getNewLimitOrStopLoss(buySellCode: BuySellCode, bidAsk: BidAsk): ExecutionConditionCode {
        return when (buySellCode) {
            // BID gives LIMIT for BUY and STOP for SELL. This matches the rate-based overload when
            // the side comes from getNewRateBidMinusAskPlus.
            BuySellCode.BUY -> when (bidAsk) {
                BidAsk.BID -> ExecutionConditionCode.LIMIT
                BidAsk.ASK -> ExecutionConditionCode.STOP
            }
            BuySellCode.SELL -> when (bidAsk) {
                BidAsk.BID -> ExecutionConditionCode.STOP
                BidAsk.ASK -> ExecutionConditionCode.LIMIT
            }
        }
    }

    fun getNewRateBidMinusAskPlus(currentRate: Double, orderRate: Double): BidAsk {
        return if (orderRate >= currentRate) BidAsk.ASK else BidAsk.BID
    }

    // 新規限BuySell → [決済(反対売買)]指値BidMinusAskPlus
    fun getSettlementLimitRateBidMinusAskPlus(buySellCode: BuySellCode): BidAsk {
        return when (buySellCode) {
            BuySellCode.BUY -> BidAsk.ASK
            BuySellCode.SELL -> BidAsk.BID
        }
    }

    fun getSettlementStopLossRateBidMinusAskPlus(buySellCode: BuySellCode): BidAsk {
        // Obtained by applying switch_ to the settlement-limit side for the same buySellCode.
        return getSettlementLimitRateBidMinusAskPlus(buySellCode).switch_()
    }

    /**
     * 該当通貨ペアの発注数上限
     */
    fun calculateOrderableQuantity(currencyPairCode: Int): Long {
        val mInfo = symbol(currencyPairCode) ?: return 0L
        val aMargin = App.accountMarginInfo ?: return 0L

        val margin = Symbols.getMargin(currencyPairCode)
        if (0.0 == margin || margin.isNaN()) {
            return 0L
        }

        // Whole margin units affordable from orderPower, times tradeUnit, capped by
        // maximumQuantity and floored at 0. For example, 250000 over a margin of 40000 is 6.25;
        // rounded down to 6 with a tradeUnit of 1000, that gives 6000.
        val temp = (NGMath.roundDown(aMargin.orderPower / margin)).toLong() * mInfo.tradeUnit
        val result = min(mInfo.maximumQuantity.toLong(), temp)
        return max(result, 0L)
    }
}
