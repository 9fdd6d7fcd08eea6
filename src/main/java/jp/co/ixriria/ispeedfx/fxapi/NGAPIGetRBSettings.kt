/*
 * Fetches risk-based settings as comma-separated key=value text and parses them into one Row. Keys
 * that are missing keep the Row defaults: flag true, interval 5 * 1000 and count 3. A parse
 * failure stops reading, but the row is still added with the values set up to that point.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.ng.BaseRow

/**
 * アクセス企図リスク判定設定情報取得API
 *
 */
class NGAPIGetRBSettings : NGPseudoURLAPI() {

    companion object {

        private const val TAG = "NGAPIGetRBSettings"

        private val KEY_URL = "RBSettings"
        private val RISK_BASED_SEND_FLAG = "risk_based_send_flag"
        private val POLLING_INTERVAL = "polling_interval"
        private val POLLING_COUNT = "polling_count"
    }

    init {
        url = commonURL(KEY_URL)
    }

    override fun name(): String = "NGAPIGetRBSettings"

    override fun HTTPMethod(): String = "GET"

    override fun getRows(text: String, rows: MutableList<BaseRow>): Boolean {
        val row = Row()

        try {
            // Example: "risk_based_send_flag=false,polling_interval=3000" sets the flag to false
            // and the interval to 3000, and the count stays 3. Keys are compared untrimmed, so a
            // key with a leading space is skipped silently, like any unknown key.
            for (pairText in text.split(",")) {
                val pair = pairText.split("=")

                try {
                    when (pair[0]) {
                        // toBoolean never throws: any value other than "true" in any case becomes
                        // false.
                        RISK_BASED_SEND_FLAG -> row.riskBasedSendFlag = pair[1].trim().toBoolean()
                        // A non-numeric value, or a known key with no "=", throws here; the
                        // rethrow ends the loop.
                        POLLING_INTERVAL -> row.pollingInterval = pair[1].trim().toInt()
                        POLLING_COUNT -> row.pollingCount = pair[1].trim().toInt()
                    }
                } catch (e : Throwable) {
                    App.e(TAG, "parse error $pairText e:$e")
                    // 解析に失敗したら残りの項目は読まない
                    throw e
                }
            }
        } catch (e : Throwable) {
            // Swallowing the error here means the partly filled row is still added and true is
            // returned.
            App.e(TAG, "error:$e")
        }
        rows.add(row)
        return true
    }

    open class Row : BaseRow() {
        // アクセス企図リスク判定送信有無
        var riskBasedSendFlag: Boolean = true
        // 取得間隔
        var pollingInterval: Int = 5 * 1000
        // 取得試行数
        var pollingCount: Int = 3
    }
}
