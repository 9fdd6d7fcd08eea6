/*
 * Builds the request parameters for amending an OCO order group, all inside the constructor, so
 * the object is ready to send as soon as it exists. The currency pair code is first turned into a
 * symbol, and that symbol formats both OCO rates. If no symbol is found, only a log line is
 * written and the parameter map stays empty. getRows ignores the response and reports success
 * without adding rows.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.order.Trail

//=========================================================================
// OCO注文変更
//=========================================================================
class APIAmendOrderOCO(
        currencyPairCode: Int,
        orderGroupNumber: String,
        oco1Rate: Double? = null,
        oco2Rate: Double? = null,
        oco2Trail: Double? = null,
        closeExpirationDate: ExpirationCode,
        channelDetail: TradeChannelDetailCode? = TradeChannelDetailCode.ANDROID
) : API() {
    override fun name(): String { return "APIAmendOrderOCO" }

    /**
     * Returns true without reading lines, so a reply to this request never adds anything to rows.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        return true
    }

    init {
        val symbol = currencyPairCode.symbol()

        // Without a symbol there is no price format, so no parameters at all are set, not even the
        // group number.
        if (symbol == null) {
            App.writeLog(name(), "*** invalid currencyPairCode code: $currencyPairCode")
        } else {
            parameter["cgk"] = orderGroupNumber
            // Each optional value is added only when given, so a null rate or trail leaves its key
            // out instead of sending an empty value.
            if (oco1Rate != null) {
                parameter["oc1.crp"] = symbol.formatPrice(oco1Rate)
            }
            if (oco2Rate != null) {
                parameter["oc2.crp"] = symbol.formatPrice(oco2Rate)
            }
            // The expiration code and the group number are sent on every call that has a valid
            // symbol.
            parameter["dat"] = closeExpirationDate.codeString
            if (channelDetail != null) {
                parameter["cnld"] = channelDetail.codeString
            }
            if (oco2Trail != null) {
                parameter["trn"] = Trail.format(oco2Trail)
            }
        }
    }
}
