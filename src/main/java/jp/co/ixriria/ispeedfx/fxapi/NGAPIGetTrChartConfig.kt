/*
 * Reads comma-separated key=value text with GET and keeps only the order_stop setting in a single
 * Row. Parse errors are logged and not thrown, so getRows always adds a row and returns true.
 * checkStatusCode accepts every code, and initialRetryCount is 0.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.ng.BaseRow

class NGAPIGetTrChartConfig : NGPseudoURLAPI() {
    override fun name(): String {
        return "NGAPIGetTrChartConfig"
    }

    init {
        this.url = commonURL(KEY_URL)
    }

    override fun HTTPMethod(): String {
        return "GET"
    }

    override fun getRows(text: String, rows: MutableList<BaseRow>): Boolean {
        val row = Row()
        try {
            val arr = text.split(",")
            for (kv in arr) {
                val tmp = kv.split("=")
                val key = tmp[0]
                // Keys are compared untrimmed, so "a=0, order_stop=1" with a space after the comma
                // leaves the flag false. The value is trimmed, so "order_stop= 1 " gives true.
                if (key == ORDER_STOP_FLAG) {
                    // An order_stop entry without "=" throws here. The catch logs it, and the row
                    // keeps false.
                    row.orderStopFlag = (tmp[1].trim() == "1")
                }
            }
        } catch (e: Exception) {
            App.errorLog(TAG, "error:$e")
        }

        rows.add(row)
        return true
    }

    override fun checkStatusCode(code: Int): Boolean {
        return true
    }

    override fun initialRetryCount(): Int {
        // 接続先のフラグ設定取得はリトライ不要
        return 0
    }

    override fun isBootProcessAPI(): Boolean {
        return true
    }

    class Row : BaseRow() {
        var orderStopFlag: Boolean = false // 注文停止フラグ
    }

    companion object {
        private const val TAG = "NGAPIGetTrChartConfig"
        private const val KEY_URL = "TrChartConfig"
        private const val ORDER_STOP_FLAG = "order_stop"
    }
}
