/*
 * Builds a passkey login request, sending the username and session id each only when given. Each
 * response line becomes a Row holding its first column as openUrl.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.ng.BaseRow

/**
 * パスキーログイン
 */
class APIPassKeyLogin (username: String? = null, sessionId: String? = null): API() {
    /**
     * responseに対応するRowの実装
     */
    open class Row : BaseRow() {
        /**
         * Stays empty until parseLines fills it from column 0 of a response line.
         */
        var openUrl = ""
    }

    override fun name() = "APIPassKeyLogin"
    init {
        username?.let { username -> parameter["j_username"] = username}
        sessionId?.let { sessionId -> parameter["sessionid"] = sessionId}
    }

    companion object {
        /**
         * 共通パーサー
         */
        fun parseLines(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
            // A line with no columns is logged and skipped, and extra columns are ignored, so
            // ["u", "x"] yields one Row with openUrl "u"; the result is true even when every line
            // was skipped.
            for (line in lines) {
                if (line.size < 1) {
                    App.writeLog(TAG, "*** invalid row ${line.toTypedArray().contentToString()}")
                    continue
                }
                Row().apply {
                    openUrl = line[0]
                    rows.add(this)
                }
            }
            return true
        }
    }
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>)= Companion.parseLines(lines, rows)
}
