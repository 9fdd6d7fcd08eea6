/*
 * Exposes one customer parameter row from the API as read-only properties, and each getter reads
 * the wrapped row on every access. Profit and loss enabled are true only when the row's code
 * equals ON.
 */
package jp.co.ixriria.ispeedfx.ng

import jp.co.ixriria.ispeedfx.fxapi.APIGetCustParameter
import jp.co.ixriria.ispeedfx.fxapi.quantity
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ProfitLossEnabledCode

class CustParameter internal constructor(internal val row: APIGetCustParameter.Row){
    val currencyPairCode: Int
        get() = row.currencyPairCode

    val quantity: Int
        get() = row.quantity

    val slippage: Double
        get() = row.slippage

    val profitWidth: Double
        get() = row.profit

    val lossWidth: Double
        get() = row.loss

    val lossEnabled: Boolean
        get() = row.lossInitEnabled == ProfitLossEnabledCode.ON

    val profitEnabled: Boolean
        get() = row.profitInitEnabled == ProfitLossEnabledCode.ON

    val trail: Double?
        get() = row.trail
}
