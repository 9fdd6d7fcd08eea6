/*
 * Fetches maintenance information as plain text with GET and turns it into a single Row. It
 * follows the same rules as the connect flag: non-empty body, the 400 to 599 status range and
 * initialRetryCount 1. It also reports itself as a boot-process API.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.ng.BaseRow

/**
 * メンテナンス情報取得 API
 */
class NGAPIGetSystemInfo : NGPseudoURLAPI() {
    override fun name(): String {
        return "NGAPIGetSystemInfo"
    }

    init {
        this.url = commonURL("SystemInfo")
    }

    override fun HTTPMethod(): String {
        return "GET"
    }

    override fun getRows(text: String, rows: MutableList<BaseRow>): Boolean {
        val row = Row()
        // An empty body means no information; the body is stored unchanged either way.
        row.informationFlag = (text != "")
        row.informationBody = text
        rows.add(row)
        return true
    }

    override fun checkStatusCode(code: Int): Boolean {
        return (code in 400..599)
    }

    override fun initialRetryCount(): Int {
        return 1
    }

    override fun isBootProcessAPI(): Boolean {
        return true
    }

    class Row : BaseRow() {
        var informationFlag: Boolean = false // メンテナンス情報の有無
        var informationBody: String = ""
    }
}
