/*
 * Sends a delete request for triggered alerts and reads back a count. The constructor fills the
 * parameters, with the occurrence number optional. getRows turns each response line into one Row
 * holding that count. Lines are parsed one at a time, and bad lines are logged and skipped, so
 * rows can end up shorter than lines. getRows returns true even when every line was rejected.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.convertToIntOrNull
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

/**
 * 発生済一覧削除
 */
class APIDelAlertSituation(
        /** 発生番号 */
        occuredNumber: Int? = null,

        channel: TradeChannelCode = TradeChannelCode.SMART_PHONE,
        channelDetail: TradeChannelDetailCode? = TradeChannelDetailCode.ANDROID
) : API() {
    override fun name(): String = "APIDelAlertSituation"

    class Row: BaseRow() {
        /** 発生件数 */
        var alertCount = 0
    }
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
            lines.forEach { row ->
                if (row.size < 1) {
                    App.writeLog(name(), "*** invalid row ${row.toTypedArray().contentToString()}")
                    // return@forEach skips only this line, and the loop goes on with the next one.
                    return@forEach
                }
                // Only the first field is read, so a line ["3","x"] gives one Row with alertCount
                // 3. A line whose first field makes convertToIntOrNull return null is logged and
                // dropped.
                val alertCount = row[0].convertToIntOrNull(); if(alertCount == null) {
                    App.writeLog(name(), "*** invalid row ${row.toTypedArray().contentToString()}");
                    return@forEach
                }
                rows.add(Row().apply {
                    this.alertCount = alertCount
                })
            }
            // The result never reflects rejected lines, so callers have to check how many rows
            // were added.
            return true
    }


    init {
        // 発生番号
        occuredNumber?.let { parameter["occurno"] = it.toString() }
        parameter["cnl"] = channel.codeString
        if(channelDetail != null) {
            parameter["cnld"] = channelDetail.codeString
        }
    }
}
