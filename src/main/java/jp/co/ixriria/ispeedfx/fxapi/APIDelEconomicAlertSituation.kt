/*
 * Builds a delete request keyed by customer number, with an optional occurrence number, and reads
 * each response line into a Row holding a count. The customer number, channel and channel detail
 * are all non-null parameters, so those three keys are always sent. occurno is added only when an
 * occurrence number is given. Empty lines are logged and skipped.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.convertToInt
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

//=========================================================================
// 発生済一覧削除
//=========================================================================
class APIDelEconomicAlertSituation(
        /** 顧客番号 */ customerNumber: String,
        /** 発生番号 */ occurNo: Int? = null,
        channel: TradeChannelCode = TradeChannelCode.SMART_PHONE,
        cnld: TradeChannelDetailCode = TradeChannelDetailCode.ANDROID
) : API() {
    override fun name(): String = "APIDelEconomicAlertSituation"

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        lines.forEach { row ->
            if (row.size < 1) {
                App.writeLog(name(), "*** invalid row ${row.toTypedArray().contentToString()}")
                return@forEach
            }
            rows.add(Row().apply {
                // No null check follows convertToInt here, so whatever it returns for the first
                // field is stored directly as the count.
                alertCount = row[0].convertToInt()
            })
        }
        return true
    }

    class Row: BaseRow() {
        /** 発生件数 */
        var alertCount = 0
    }
    /**
     * With occurNo left at null, the request carries only customerno, cnl and cnld.
     */
    init {
        parameter["customerno"] = customerNumber
        occurNo?.let { parameter["occurno"] = it.toString() }
        parameter["cnl"] = channel.codeString
        parameter["cnld"] = cnld.codeString
    }
}
