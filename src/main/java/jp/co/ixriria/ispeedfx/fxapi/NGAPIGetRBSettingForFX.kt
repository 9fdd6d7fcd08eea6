/*
 * Fetches whether risk data is to be sent for FX, using a GET to the common URL for
 * RBSettingForFX. getRows reduces the body to one boolean in one Row.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.ng.BaseRow

/**
 * アクセス企図リスク判定FX用設定情報取得API
 *
 */
class NGAPIGetRBSettingForFX : NGPseudoURLAPI() {

    companion object {

        private const val TAG = "NGAPIGetRBSettingForFX"

        private val KEY_URL = "RBSettingForFX"
        private val FALSE_VALUE = "0"
        private val TRUE_VALUE = "1"

        // デフォルトのFX用アクセス企図リスク判定送信有無
        private const val DEFAULT_RISK_BASED_SEND_FLAG_FOR_FX = false
    }

    init {
        url = commonURL(KEY_URL)
    }

    override fun name(): String = "NGAPIGetRBSettingForFX"

    override fun HTTPMethod(): String = "GET"

    override fun getRows(text: String, rows: MutableList<BaseRow>): Boolean {
        val row = Row()

        // 文字列から値を取得
        row.riskBasedSendFlagForFX = when (text.trim()) {
            // Only a trimmed body of exactly "1" gives true; "0" and any other text give false.
            TRUE_VALUE -> true
            FALSE_VALUE -> false
            else -> false
        }
        // Exactly one row is added on every call, and the call always returns true.
        rows.add(row)
        return true
    }

    open class Row : BaseRow() {
        // アクセス企図リスク判定送信有無
        var riskBasedSendFlagForFX: Boolean = false
    }
}
