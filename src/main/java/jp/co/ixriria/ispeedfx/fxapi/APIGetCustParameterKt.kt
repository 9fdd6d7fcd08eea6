/*
 * Defines the default profit/loss width and derives a Row's total quantity from its unit and
 * count.
 */
@file:JvmName("APIGetCustParameterKt")

package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderUnitKbnCode

internal const val DEFAULT_PL_PIPS: Double = 50.0

/**
 * For example, TRADE_UNIT_1000 with amountOfTrading 3 gives 3000.
 */
internal val APIGetCustParameter.Row.quantity: Int
    get() = when(this.tradeUnit){
            OrderUnitKbnCode.TRADE_UNIT_1000 -> 1000 * this.amountOfTrading
            OrderUnitKbnCode.TRADE_UNIT_10000 -> 10000 * this.amountOfTrading
    }
