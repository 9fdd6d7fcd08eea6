/*
 * Builds a request that amends an IFD-OCO order. New-order leg fields use "sc." keys and closing
 * leg fields use "kc." keys, with the closing limit under "kc.srp" and the stop under "kc.grp". An
 * unknown currency pair is logged and no parameters are set. No "version" key is written.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.order.Trail

class APIAmendOrderIFDOCO(currencyPairCode: Int,
                          orderGroupNumber: String,
                          newOrderRate: Double? = null,
                          newExpirationDate: ExpirationCode? = null,
                          closeLimitRate: Double?,
                          closeStopRate: Double? = null,
                          closeTrail: Double? = null,
                          closeExpirationDate: ExpirationCode,
                          channelDetail: TradeChannelDetailCode? = TradeChannelDetailCode.ANDROID)
    : API() {

    override fun name(): String { return "APIAmendOrderIFDOCO" }

    init {
        val symbol = currencyPairCode.symbol()
        if (symbol == null) {
            App.e(TAG, "*** invalid currencyPairCode code: $currencyPairCode")
        } else {

            parameter["cgk"] = orderGroupNumber
            if (newOrderRate != null) {
                parameter["sc.crp"] = symbol.formatPrice(newOrderRate)
            }
            if (newExpirationDate != null) {
                parameter["sc.dat"] = newExpirationDate.codeString
            }
            // `closeLimitRate` has no default, so callers must pass it. It is written on every
            // valid-symbol call, unlike the optional stop rate below.
            parameter["kc.srp"] = symbol.formatPrice(closeLimitRate)
            if (closeStopRate != null) {
                parameter["kc.grp"] = symbol.formatPrice(closeStopRate)
            }
            // The closing expiration is required, so "kc.dat" is always present once the symbol
            // resolves.
            parameter["kc.dat"] = closeExpirationDate.codeString
            if (channelDetail != null) {
                parameter["cnld"] = channelDetail.codeString
            }
            if (closeTrail != null) {
                parameter["kc.trn"] = Trail.format(closeTrail)
            }
        }
    }

    /**
     * The response carries nothing to parse: no rows are produced and true is always returned.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        return true
    }

}
