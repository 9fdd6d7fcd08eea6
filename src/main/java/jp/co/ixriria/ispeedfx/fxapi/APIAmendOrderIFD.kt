/*
 * Builds a request that amends an IFD order. Keys for the new-order leg use the "sc." prefix and
 * keys for the closing leg use "kc.". Each optional rate, expiration and trail is written only
 * when non-null, while "kc.dat" is always written because its expiration code is required. If the
 * symbol lookup fails, the error is logged and no parameters are set. No "version" key is written.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.order.Trail

class APIAmendOrderIFD(currencyPairCode: Int,
                       orderGroupNumber: String,
                       newOrderRate: Double? = null,
                       newExpirationDate: ExpirationCode? = null,
                       closeOrderRate: Double? = null,
                       closeTrail: Double? = null,
                       closeExpirationDate: ExpirationCode,
                       channelDetail: TradeChannelDetailCode? = TradeChannelDetailCode.ANDROID)
    : API() {

    override fun name(): String { return "APIAmendOrderIFD" }

    init {
        val symbol = currencyPairCode.symbol()
        if (symbol == null) {
            App.e(TAG, "*** invalid currencyPairCode code: $currencyPairCode")
        } else {

            parameter["cgk"] = orderGroupNumber
            if (newOrderRate != null) {
                // Prices are formatted by the pair's symbol, so the precision follows that
                // currency pair.
                parameter["sc.crp"] = symbol.formatPrice(newOrderRate)
            }
            if (newExpirationDate != null) {
                parameter["sc.dat"] = newExpirationDate.codeString
            }
            if (closeOrderRate != null) {
                parameter["kc.crp"] = symbol.formatPrice(closeOrderRate)
            }
            parameter["kc.dat"] = closeExpirationDate.codeString
            if (channelDetail != null) {
                parameter["cnld"] = channelDetail.codeString
            }
            if (closeTrail != null) {
                // The trail goes through `Trail.format` rather than the symbol's price formatter.
                parameter["kc.trn"] = Trail.format(closeTrail)
            }
        }
    }

    /**
     * Nothing is read from the response: `rows` stays untouched and the result is always true.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        return true
    }

}
