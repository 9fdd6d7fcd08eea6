/*
 * Builds the request parameters for an IFDOCO order: an opening leg under sc.* keys, then a
 * settling pair under kc.* keys. The settling pair has a limit rate that is always sent, plus a
 * stop rate, stop condition and trail range. Prices go through the pair's symbol formatter, so the
 * symbol lookup must succeed first. getRows accepts any response without producing rows.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.order.Trail

/**
 * [成行][OCO注文(IFDOCO)][ネット注文(IFDOCO)]発注
 */
class APINewOrderIFDOCO : API {
    constructor(
        currencyPairCode: Int,
        openBuySell: BuySellCode,
        openRate: Double,     // 新規条件注文
        openCondition: ExecutionConditionCode,     // 新規条件注文
        openAmount: Int,      // 新規条件注文
        openExpiration: ExpirationCode,             // 新規条件注文
        closeBuySell: BuySellCode,                  // 決済条件注文
        closeLimitRate: Double,       // 決済条件注文
        closeStopRate: Double?=null,               // 決済条件注文
        closeCondition: ExecutionConditionCode = ExecutionConditionCode.STOP, // 決済条件注文
        closeTrailRange: Double? = null, // トレール幅
        closeAmount: Int,          // 決済条件注文
        closeExpiration: ExpirationCode,       // 決済条件注文
        channelDetail: TradeChannelDetailCode?=TradeChannelDetailCode.ANDROID,
        orderGroupNumber: String?=null //レンジ注文とネット注文に紐づく識別番号設定
    ) {
        // An unknown pair code is logged and the constructor returns before any parameter, version
        // included, is written.
        val symbol = currencyPairCode.symbol()
        if (symbol == null) {
            App.writeLog(TAG, "*** invalid currencyPairCode code: $currencyPairCode")
            return
        }
        parameter["tkt"] = currencyPairCode.toString()
        parameter["sc.bbt"] = openBuySell.codeString
        parameter["sc.crp"] = symbol.formatPrice(openRate)
        parameter["sc.sjt"] = openCondition.codeString
        parameter["sc.thn"] = openAmount.toString()
        parameter["sc.dat"] = openExpiration.codeString
        parameter["kc.bbt"] = closeBuySell.codeString
        // The limit rate is always sent, while the stop rate under kc.grp is sent only when
        // non-null; kc.gst is always sent and defaults to STOP even when no stop rate is given.
        parameter["kc.srp"] = symbol.formatPrice(closeLimitRate)                // Limit決済注文
        closeStopRate?.let {
            parameter["kc.grp"] = symbol.formatPrice(closeStopRate)                      // Stop決済注文
        }

        parameter["kc.gst"] = closeCondition.codeString                         // Stop決済注文
        // Trail range is added only when supplied, and it is formatted by Trail rather than by the
        // symbol's price format.
        closeTrailRange?.let {
            parameter["kc.trn"] = Trail.format(closeTrailRange)            // トレール幅
        }
        parameter["kc.thn"] = closeAmount.toString()
        parameter["kc.dat"] = closeExpiration.codeString
        channelDetail?.let {
            parameter["cnld"] = channelDetail.codeString            // TradeChannelDetailCode
        }
        // The group number, when given, is passed through unformatted under cgk.
        orderGroupNumber?.let {
            parameter["cgk"] = it
        }
        parameter["version"] = apiVersion
    }

    /**
     * Always true; response lines are not read and rows stays unchanged.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>)
        = true

    override fun name() = "APINewOrderIFDOCO"
}
