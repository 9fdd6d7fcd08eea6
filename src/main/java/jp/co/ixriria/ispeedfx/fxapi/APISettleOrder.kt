/*
 * Builds a settle order request for one or more positions of a currency pair and ignores the
 * response body. The constructor first flags an empty position list through hasError. It then
 * resolves the currency pair to an instrument, and only when that lookup succeeds does it add the
 * position, rate, condition, trail, expiration, channel, group and version parameters. Prices are
 * formatted by the instrument, so decimal places follow the pair.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.order.Trail

/**
 * 決済注文
 */
class APISettleOrder(
        currencyPairCode: Int,
        positionList: List<APISettleOrderParam>,
        rate: Double?,
        condition: ExecutionConditionCode,
        trailRange: Double? = null,
        expiration: ExpirationCode,
        channelDetail: TradeChannelDetailCode? = TradeChannelDetailCode.ANDROID,
        orderGroupNumber: String? = null
) : API() {
    override fun name(): String {
        return "APISettleOrder"
    }

    init {
        // An empty list sets hasError but does not stop construction, so the remaining parameters
        // are still built.
        if (positionList.isEmpty()) {
            App.e(name(), "***")
            hasError = true
        }
        // When the currency pair code has no symbol, only a log line is written and none of the
        // order parameters below are added.
        val ins = currencyPairCode.symbol()
        if (ins == null) {
            App.e(TAG, "*** invalid currencyPairCode code: $currencyPairCode")
        }
        else {
            // Positions are numbered from 1. For example, two entries produce
            // tga[1].tgk/tga[1].thn and tga[2].tgk/tga[2].thn.
            for ((i, pos) in positionList.withIndex()) {
                parameter.put("tga[${i + 1}].tgk", pos.tgk)
                parameter.put("tga[${i + 1}].thn", pos.thn.toString())
            }
            // A null rate leaves crp out.
            if (rate != null) {
                parameter.put("crp", ins.formatPrice(rate))
            }
            parameter.put("sjt", condition.codeString)
            if (trailRange != null) {
                parameter.put("trn", Trail.format(trailRange))
            }
            parameter.put("dat", expiration.codeString)
            if (channelDetail != null) {
                parameter.put("cnld", channelDetail.codeString)
            }
            if (orderGroupNumber != null) {
                parameter.put("cgk", orderGroupNumber)
            }
            // version is added last, and only on the path where the instrument was found.
            parameter.put("version", apiVersion)
        }
    }

    /**
     * Always returns true without reading lines.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        return true
    }
}
