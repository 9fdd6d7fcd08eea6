/*
 * Builds the request parameters for a single new order. The order's fields go under unprefixed
 * keys once the pair's symbol has been resolved for price formatting. Channel detail and group
 * number are added only when non-null. getRows accepts the response without producing rows.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.symbol

/**
 * 新規注文(LO)発注
 */
class APINewOrderLO : API {
    constructor(
        currencyPairCode: Int,
        buySell: BuySellCode,
        rate: Double,     // 新規条件注文
        condition: ExecutionConditionCode,     // 新規条件注文
        amount: Int,      // 新規条件注文
        expiration: ExpirationCode,             // 新規条件注文
        channelDetail: TradeChannelDetailCode?=TradeChannelDetailCode.ANDROID,
        orderGroupNumber: String?=null //レンジ注文とネット注文に紐づく識別番号設定
    ) {
        // With no symbol for the pair code, the constructor logs and returns, leaving its
        // parameters unset.
        val symbol = currencyPairCode.symbol()
        if (symbol == null) {
            App.writeLog(TAG, "*** invalid currencyPairCode code: $currencyPairCode")
            return
        }
        parameter["tkt"] = currencyPairCode.toString()
        parameter["bbt"] = buySell.codeString
        parameter["crp"] = symbol.formatPrice(rate)
        parameter["sjt"] = condition.codeString
        parameter["thn"] = amount.toString()
        parameter["dat"] = expiration.codeString
        // Defaults to ANDROID; an explicit null drops cnld.
        channelDetail?.let {
            parameter["cnld"] = channelDetail.codeString        // TradeChannelDetailCode
        }
        orderGroupNumber?.let {
            parameter["cgk"] = it
        }
        parameter["version"] = apiVersion
    }

    /**
     * Always returns true without reading lines.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>)
        = true

    override fun name() = "APINewOrderLO"
}
