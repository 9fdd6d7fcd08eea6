/*
 * Builds a delete request for a customer's alert settings, optionally narrowed to one alert by
 * alertno. The customer number, channel and channel detail are always sent. getRows walks the
 * response lines but never creates a Row, so rows stays as passed in. It returns true for any
 * response.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

//=========================================================================
// 収益通知一覧削除
//=========================================================================
class APIDelPLAlertSettingList(
        /** 顧客番号 */  customerNumber: String,
        /** 通知番号 */ alertNo: Int? = null,
        channel: TradeChannelCode = TradeChannelCode.SMART_PHONE,
        cnld: TradeChannelDetailCode = TradeChannelDetailCode.ANDROID
) : API() {
    override fun name(): String = "APIDelPLAlertSettingList"

    /**
     * The loop only logs a line and never adds to rows, so the caller's list is left unchanged
     * whatever comes back.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
            lines.forEach { row ->
                if (row.size < 0) {
                    App.writeLog(name(), "*** invalid row ${row.toTypedArray().contentToString()}")
                }
            }
            return true
    }
    /**
     * Row has no fields of its own and is never created by getRows in this class.
     */
    class Row: BaseRow()
    init {
        parameter["customerno"] = customerNumber
        /**
         * A null alert number leaves out alertno, so only customerno, cnl and cnld are sent.
         */
        alertNo?.let { parameter["alertno"] = it.toString() }
        parameter["cnl"] = channel.codeString
        parameter["cnld"] = cnld.codeString
    }
}
