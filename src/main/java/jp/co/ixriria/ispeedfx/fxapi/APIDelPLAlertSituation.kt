/*
 * Builds a delete request for a customer's triggered alerts, with an optional occurrence number.
 * Each response line becomes a Row whose count comes from its first field. customerno, cnl and
 * cnld are always set, and occurno only when given. Empty lines are logged and skipped, and
 * getRows reports success in every case.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.convertToInt
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

//=========================================================================
// 収益通知発生済一覧削除
//=========================================================================
class APIDelPLAlertSituation(
        /** 顧客番号 */
        customerNumber: String,
        /** 発生番号 */
        occurNo: Int? = null,
        channel: TradeChannelCode = TradeChannelCode.SMART_PHONE,
        cnld: TradeChannelDetailCode = TradeChannelDetailCode.ANDROID
) : API() {
    override fun name(): String = "APIDelPLAlertSituation"

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        lines.forEach { row ->
            if (row.size < 1) {
                App.writeLog(name(), "*** invalid row ${row.toTypedArray().contentToString()}")
                // Skipping keeps row[0] below from being read on a line with no fields.
                return@forEach
            }
            // One Row is added per non-empty line, in the same order. For example, lines
            // [["5"],["2"]] give two Rows with alertCount 5 and then 2.
            rows.add(Row().apply {
                alertCount = row[0].convertToInt()
            })
        }
        return true
    }

    class Row: BaseRow() {
        /** 発生件数 */
        var alertCount = 0
    }

    init {
        parameter["customerno"] = customerNumber
        // A null occurrence number leaves out occurno, so the request is sent without that key.
        occurNo?.let { parameter["occurno"] = it.toString() }
        parameter["cnl"] = channel.codeString
        parameter["cnld"] = cnld.codeString
    }
}
