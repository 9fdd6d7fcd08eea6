/*
 * Builds the request parameters for the appraisal profit-and-loss alert setting call and accepts
 * any response without producing rows. All parameters are put into the inherited map during
 * construction. The currency pair and alert number are optional and are omitted entirely when
 * null, while the amount values and flag are always sent as decimal strings. getRows walks the
 * response lines but leaves rows untouched and reports success.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

/**
 * 評価損益アラート設定
 */
@Deprecated("", ReplaceWith("APICreatePLAlertSetting"))
class APISetPLAlertSetting(
        customerNumber: String,
        currencyPairCode: Int?,
        appraisalPLBookAmountStart: Int,
        appraisalPLBookAmountSet: Int,
        amountWriteFlag: Int,
        alertNo: Int? = null,
        channel: TradeChannelCode = TradeChannelCode.SMART_PHONE,
        cnld: TradeChannelDetailCode = TradeChannelDetailCode.ANDROID
) : API() {
    override fun name(): String {
        return "APISetPLAlertSetting"
    }

    init {
        parameter.put("customerno", customerNumber)
        // tkt is sent only when a currency pair is given. A null code leaves the key out rather
        // than sending an empty value.
        if (currencyPairCode != null) {
            parameter.put("tkt", currencyPairCode.toString())
        }
        parameter.put("appraisalplbookamountstart", appraisalPLBookAmountStart.toString())
        parameter.put("appraisalplbookamountset", appraisalPLBookAmountSet.toString())
        parameter.put("amountwriteflag", amountWriteFlag.toString())
        // alertno follows the same rule, so a call without an alert number carries no alertno key
        // at all.
        if (alertNo != null) {
            parameter.put("alertno", alertNo.toString())
        }
        parameter.put("cnl", channel.codeString)
        parameter.put("cnld", cnld.codeString)
    }

    class Row : BaseRow()

    /**
     * Returns true for every input and adds no rows.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        for (row in lines) {
            if (row.size < 0) {
                App.writeLog(name(), "*** invalid row ${row.toTypedArray().contentToString()}")
            }
        }
        return true
    }

}
