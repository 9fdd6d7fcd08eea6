/*
 * Builds the request parameters for an OCO order. Each of its two legs has its own side, execution
 * condition and formatted rate, under oc1.* and oc2.* keys, and both legs share one amount and one
 * expiration. The pair's symbol must resolve first because both rates are formatted through it. No
 * group number is sent, and getRows accepts the response without producing rows.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.symbol

/***
 * OCO注文発注
 */
class APINewOrderOCO : API {
    constructor(
        currencyPairCode: Int,
        oco1BuySell: BuySellCode,
        oco1Condition: ExecutionConditionCode,
        oco1Rate: Double,
        oco2BuySell: BuySellCode,
        oco2Condition: ExecutionConditionCode,
        oco2Rate: Double,
        amount: Int,      // 数量
        expiration: ExpirationCode, //期限
        channelDetail: TradeChannelDetailCode?=TradeChannelDetailCode.ANDROID
    ) {
        // An unresolvable pair code is logged and the constructor returns with none of its
        // parameters set.
        val symbol = currencyPairCode.symbol()
        if (symbol == null) {
            App.writeLog(TAG, "*** invalid currencyPairCode code: $currencyPairCode")
            return
        }
        parameter["tkt"] = currencyPairCode.toString()
        parameter["oc1.bbt"] = oco1BuySell.codeString
        parameter["oc1.sjt"] = oco1Condition.codeString
        parameter["oc1.crp"] = symbol.formatPrice(oco1Rate)
        parameter["oc2.bbt"] = oco2BuySell.codeString
        parameter["oc2.sjt"] = oco2Condition.codeString
        parameter["oc2.crp"] = symbol.formatPrice(oco2Rate)
        // Amount and expiration are written once and apply to both legs.
        parameter["thn"] = amount.toString()
        parameter["dat"] = expiration.codeString
        channelDetail?.let {
        parameter["cnld"] = channelDetail.codeString        // TradeChannelDetailCode
        }

        parameter["version"] = apiVersion
   }

    /**
     * Always true; no rows are produced.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>)
            = true

    override fun name() = "APINewOrderOCO"
}
