/*
 * Fetches the risk-judge authentication result from another channel for one member session. The
 * URL is built from the LIVE_URLS template with the session id. A response counts only if its
 * status code is 201, and the initial retry count is set to zero. The JSON body is read by Gson
 * into JsonRow, which holds raw strings, and toRow maps those strings to the enum-typed Row that
 * callers receive.
 */
package jp.co.ixriria.ispeedfx.fxapi

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.net.HttpURLConnection

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.auth.RBAuthResult
import jp.co.ixriria.ispeedfx.auth.RiskJudgeStatus
import jp.co.ixriria.ispeedfx.def.Addresses
import jp.co.ixriria.ispeedfx.ng.BaseRow

/**
 * アクセス企図リスク判定他チャネル認証結果取得
 */
class NGAPIGetRiskJudgeOtherChannel(memberSessionId: String) : NGPseudoURLAPI() {

    companion object {
        private const val TAG = "NGAPIGetRiskJudgeOtherChannel"

        private val KEY_URL = "RiskJudgeOtherChannel"
    }

    init {
        // The !! throws when LIVE_URLS has no entry for the key, and format inserts
        // memberSessionId into the template.
        val url = String.format(Addresses.LIVE_URLS[KEY_URL]!!, memberSessionId)
        this.url = url
    }

    override fun name(): String = "NGAPIGetRiskJudgeOtherChannel"

    override fun HTTPMethod(): String = "GET"

    override fun getRows(text: String, rows: MutableList<BaseRow>): Boolean {
        try {
            // Any Gson or mapping error is logged and returns false with no row added.
            rows.add(Gson().fromJson(text, JsonRow::class.java).toRow())
        } catch (e : Throwable) {
            App.e(TAG, "parse error:$e")
            return false
        }
        return true
    }

    override fun checkStatusCode(code : Int) : Boolean {
        // Only 201 Created counts as a valid status, so even 200 is rejected.
        return code == HttpURLConnection.HTTP_CREATED
    }

    /**
     * Overrides the inherited initial retry count with zero.
     */
    override fun initialRetryCount() : Int {
        return 0
    }

    open class Row : BaseRow() {
        // エラーコード
        var errorCode: String? = null
        // エラーメッセージ
        var errorMessage: String? = null
        // 最終アクセス企図リスク判定ステータス
        var riskJudgeStatus: RiskJudgeStatus? = null
        // 注文時アクセス企図リスク判定ステータス
        var riskJudgeStatusOrder: RiskJudgeStatus? = null
        // 判定結果
        var result: RBAuthResult = RBAuthResult.NG
    }

    /**
     * Fields are kept as strings from JSON, and toRow converts them to RBAuthResult and
     * RiskJudgeStatus.
     */
    private class JsonRow : BaseRow() {
        // エラーコード
        @SerializedName("errorCode")
        var errorCode: String? = null
        // エラーメッセージ
        @SerializedName("errorMessage")
        var errorMessage: String? = null
        // 最終アクセス企図リスク判定ステータス
        @SerializedName("riskJudgeStatus")
        var riskJudgeStatus: String? = null
        // 注文時アクセス企図リスク判定ステータス
        @SerializedName("riskJudgeStatusOrder")
        var riskJudgeStatusOrder: String? = null
        // 判定結果
        @SerializedName("result")
        var result: String = ""

        fun toRow(): Row {
            val row = Row()

            // An unrecognised result string gives null from statusOf and falls back to NG, so
            // Row.result is never null.
            row.result = RBAuthResult.statusOf(result) ?: RBAuthResult.NG

            // Status fields stay null when the JSON omits them; otherwise they take whatever
            // statusOf returns.
            riskJudgeStatus?.let { row.riskJudgeStatus = RiskJudgeStatus.statusOf(it) }
            riskJudgeStatusOrder?.let { row.riskJudgeStatusOrder = RiskJudgeStatus.statusOf(it) }

            row.errorCode = errorCode
            row.errorMessage = errorMessage
            return row
        }
    }
}
