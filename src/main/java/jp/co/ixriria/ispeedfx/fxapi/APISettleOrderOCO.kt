/*
 * Builds a one-cancels-other settle order request for listed positions, with a limit rate and an
 * optional stop rate, and ignores the response body. Construction flags an empty position list,
 * resolves the pair's instrument, and only then adds the indexed positions, the
 * instrument-formatted rates, the execution condition, the optional trail range, expiration,
 * channel detail, group number and version. If the instrument lookup fails, only a log line is
 * written.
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
 * 決済注文(OCO)
 */
@Deprecated("")
class APISettleOrderOCO(
        currencyPairCode: Int,
        positionList: List<APISettleOrderParam>,
        limitRate: Double,
        stopRate: Double? = null,
        condition: ExecutionConditionCode = ExecutionConditionCode.STOP,
        trailRange: Double? = null,
        expiration: ExpirationCode,
        channelDetail: TradeChannelDetailCode? = TradeChannelDetailCode.ANDROID,
        orderGroupNumber: String? = null
) : API() {
    override fun name(): String {
        return "APISettleOrderOCO"
    }

    init {
        // An empty list sets hasError but the rest of the parameters are still built.
        if (positionList.isEmpty()) {
            App.e(name(), "***")
            hasError = true
        }
        // A null instrument skips every parameter in the else branch, including version.
        val ins = currencyPairCode.symbol()
        if (ins == null) {
            App.e(TAG, "*** invalid currencyPairCode code: $currencyPairCode")
        }
        else {
            for ((i, pos) in positionList.withIndex()) {
                parameter.put("tga[${i + 1}].tgk", pos.tgk)
                parameter.put("tga[${i + 1}].thn", pos.thn.toString())
            }
            // The limit rate is always sent as srp and is formatted with the pair's price
            // precision.
            parameter.put("srp", ins.formatPrice(limitRate))
            if (stopRate != null) {
                // grp appears only when a stop rate is supplied.
                parameter.put("grp", ins.formatPrice(stopRate))
            }
            // gst is always sent and defaults to the STOP condition when the caller does not pass
            // one.
            parameter.put("gst", condition.codeString)
            if (trailRange != null) {
                // trn is sent only for a non-null trail range and is formatted by Trail.format.
                parameter.put("trn", Trail.format(trailRange))
            }
            parameter.put("dat", expiration.codeString)
            if (channelDetail != null) {
                parameter.put("cnld", channelDetail.codeString)
            }
            if (orderGroupNumber != null) {
                parameter.put("cgk", orderGroupNumber)
            }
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
