/*
 * Builds the request parameters for an IFD order. The constructor first resolves the currency
 * pair's symbol, which it needs to format prices. It then writes the opening leg under sc.* keys
 * and the settling leg under kc.* keys. Optional keys are added only for non-null arguments. The
 * response carries nothing to parse, so getRows reports success without producing rows.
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
 * [成行][OCO注文(IFD)][ネット注文(IFD)]発注
 */
class APINewOrderIFD : API {
    constructor(
        currencyPairCode: Int,
        openBuySell: BuySellCode,
        openRate: Double,
        openCondition: ExecutionConditionCode,
        openAmount: Int,
        openExpiration: ExpirationCode,
        closeBuySell: BuySellCode,         // 決済条件注文
        closeRate: Double? = null,        // 決済条件注文
        closeCondition: ExecutionConditionCode, // 決済条件注文
        closeTrailRange: Double? = null,       // 決済条件注文
        closeAmount: Int,                 // 決済条件注文
        closeExpiration: ExpirationCode,   // 決済条件注文
        channelDetail: TradeChannelDetailCode?=TradeChannelDetailCode.ANDROID,
        orderGroupNumber: String?=null
    ) {
        // If the pair code has no symbol, the constructor logs and stops early, so none of its
        // parameters, version included, get set.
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
        // Close rate and trail range are each optional and a null leaves its key out; for example,
        // closeRate = null with closeTrailRange = 0.5 sends kc.trn but no kc.crp.
        closeRate?.let {
            parameter["kc.crp"] = symbol.formatPrice(it)
        }
        parameter["kc.sjt"] = closeCondition.codeString
        closeTrailRange?.let {
            parameter["kc.trn"] = Trail.format(closeTrailRange)    // トレール幅
        }
        parameter["kc.thn"] = closeAmount.toString()
        parameter["kc.dat"] = closeExpiration.codeString
        // Defaults to ANDROID; passing null explicitly omits cnld.
        channelDetail?.let {
            parameter["cnld"] = channelDetail.codeString        // チャネル補足
        }
        orderGroupNumber?.let {
            parameter["cgk"] = it
        }

        parameter["version"] = apiVersion
    }

    /**
     * Response lines are ignored and no rows are added; the call always returns true.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>)
            = true

    override fun name() = "APINewOrderIFD"
}
