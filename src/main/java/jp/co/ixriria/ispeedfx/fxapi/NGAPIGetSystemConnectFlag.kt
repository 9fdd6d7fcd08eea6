/*
 * Fetches the connect-flag text with GET and wraps it in a single Row whose flag is set whenever
 * the body is non-empty. checkStatusCode returns true for codes 400 to 599, and initialRetryCount
 * returns 1.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.ng.BaseRow

class NGAPIGetSystemConnectFlag : NGPseudoURLAPI() {
    override fun name(): String {
        return "NGAPIGetSystemConnectFlag"
    }

    init {
        this.url = commonURL("SystemConnectFlag")
    }

    override fun HTTPMethod(): String {
        return "GET"
    }

    override fun getRows(text: String, rows: MutableList<BaseRow>): Boolean {
        val row = Row()
        // Any non-empty body counts as set, even whitespace alone.
        row.maintenanceFlag = (text != "")
        row.maintenanceBody = text
        rows.add(row)
        return true
    }

    override fun checkStatusCode(code: Int): Boolean {
        return (code in 400..599)
    }

    override fun initialRetryCount(): Int {
        // 接続先のフラグ設定取得は１回までリトライする
        return 1
    }

    class Row : BaseRow() {
        var maintenanceFlag: Boolean = false // 本文が空でなければ true
        var maintenanceBody: String = ""
    }
}
