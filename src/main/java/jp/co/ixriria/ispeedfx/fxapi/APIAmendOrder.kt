/*
 * Builds a request that amends an existing order, identified by its order group number. The rate
 * is formatted with the symbol's price format and the trail by `Trail.format`. An unknown currency
 * pair is logged and leaves `parameter` empty. Unlike the other request builders in this package,
 * it writes no "version" key.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.order.Trail

class APIAmendOrder(currencyPairCode: Int,
                    orderGroupNumber: String,
                    orderRate: Double? = null,
                    trail: Double? = null,
                    expirationDate: ExpirationCode,
                    channelDetail: TradeChannelDetailCode? = TradeChannelDetailCode.ANDROID)
    : API() {

    override fun name(): String { return "APIAmendOrder" }

    init {
        val symbol = currencyPairCode.symbol()
        if (symbol == null) {
            App.e(TAG, "*** invalid currencyPairCode code: $currencyPairCode")
        } else {

            parameter["cgk"] = orderGroupNumber
            // Rate and trail are written only when given; the expiration code is always written.
            if (orderRate != null) {
                parameter["crp"] = symbol.formatPrice(orderRate)
            }
            parameter["dat"] = expirationDate.codeString
            if (channelDetail != null) {
                parameter["cnld"] = channelDetail.codeString
            }
            if (trail != null) {
                parameter["trn"] = Trail.format(trail)
            }
        }
    }

    /**
     * The response needs no parsing: no rows are added and the result is always true.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        return true
    }

}
