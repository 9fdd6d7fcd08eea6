/*
 * Gives the initial settlement value for an order. The result is NaN when symbol or custParameter
 * finds nothing for the pair, or when the condition has no default. MARKET throws instead.
 */
@file:JvmName("TempOrderKt")

package jp.co.ixriria.ispeedfx.v4.data.model

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.ng.custParameter
import jp.co.ixriria.ispeedfx.ng.symbol

fun getInitialSettlementValue(currencyPairCode: Int, executionCondition: ExecutionConditionCode, newRate: Double): Double {
    val symbol = symbol(currencyPairCode)?: return Double.NaN
    val custParameter = custParameter(currencyPairCode)?: return Double.NaN
    symbol.pipUnit

    // 成行は未対応、それ以外は初期値なし
    return when (executionCondition) {
        // Callers must not pass MARKET, because it throws rather than returning a value.
        ExecutionConditionCode.MARKET -> throw UnsupportedOperationException()
        ExecutionConditionCode.LIMIT,
        ExecutionConditionCode.STOP,
        ExecutionConditionCode.TRAIL -> Double.NaN
    }
}
