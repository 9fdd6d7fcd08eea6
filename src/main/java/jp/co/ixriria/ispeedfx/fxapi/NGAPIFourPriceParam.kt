/*
 * Holds a currency pair code and a period plus optional from, to and count values, each null
 * unless given.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.PeriodCode

class NGAPIFourPriceParam(
        currencyPairCode: Int,
        period: PeriodCode,
        from: Long? = null,
        to: Long? = null,
        count: Int? = null
) {
    val tkt: Int = currencyPairCode
    val ynt: PeriodCode = period
    val yfd: Long? = from
    val ytd: Long? = to
    val cnt: Int? = count
}
