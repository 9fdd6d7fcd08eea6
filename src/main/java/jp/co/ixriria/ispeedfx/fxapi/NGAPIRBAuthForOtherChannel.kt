/*
 * Builds an RBAuth request whose parameters are all set in the constructor, with the channel
 * always "10". The JSON reply is parsed with Gson into the private JsonRow, and toRow converts it
 * to the public Row with enum values. checkStatusCode is true only for 201. A parse failure is
 * logged and makes getRows return false without adding a row.
 */
package jp.co.ixriria.ispeedfx.fxapi

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.auth.RBAuthResult
import jp.co.ixriria.ispeedfx.auth.RiskJudgeStatus
import jp.co.ixriria.ispeedfx.ng.BaseRow

class NGAPIRBAuthForOtherChannel(
    loginId: String, actionType: RBAuthActionType, deviceUUID: String,
    lorsabexSessionId: String, passKeyLogin: Boolean, logindigest: String? = null
) :
    NGPseudoURLAPI() {

    override fun name(): String {
        return "NGAPIRBAuthForOtherChannel"
    }

    init {
        this.url = commonURL(KEY_URL)

        this.needsHeaderCheck = false

        this.parameter[REQUEST_KEY_LOGIN_ID] = loginId
        this.parameter[REQUEST_KEY_CHANNEL_ID] = CHANNEL_ID
        this.parameter[REQUEST_KEY_ACTION_TYPE] = actionType.status
        this.parameter[REQUEST_KEY_DEVICE_UUID] = deviceUUID
        this.parameter[REQUEST_KEY_LORSABEX_SESSION_ID] = lorsabexSessionId
        // passkeyLogin is "1" only for a successful login with passKeyLogin set. passKeyLogin true
        // with LOGIN_FAILED still sends "0".
        this.parameter[REQUEST_KEY_PASS_KEY_LOGIN] = when (passKeyLogin && actionType == RBAuthActionType.LOGIN_SUCCEEDED) {
            true -> PassKeyLoginParameter.TRUE.value
            else -> PassKeyLoginParameter.FALSE.value
        }

        // logindigest is sent only when given. Null leaves the key out entirely rather than
        // sending an empty value.
        logindigest?.let {
            this.parameter[REQUEST_KEY_LOGIN_DIGEST] = logindigest
        }
    }

    override fun getRows(text: String, rows: MutableList<BaseRow>): Boolean {

        // Gson returns null for an empty body, so toRow then throws inside runCatching, and this
        // is handled like malformed JSON.
        runCatching {
            val jsonRow = Gson().fromJson(text, JsonRow::class.java)
            rows.add(jsonRow.toRow())
        }.onFailure { e ->
            App.errorLog(TAG, "parse error: $e")
            // This is a return from getRows itself, because onFailure is inline. Without it, the
            // method would fall through to return true.
            return false
        }
        return true
    }

    override fun checkStatusCode(code: Int): Boolean {
        return code == 201
    }

    /**
     * Result stays NG and every other field stays null until toRow fills them.
     */
    open class Row : BaseRow() {
        var result: RBAuthResult = RBAuthResult.NG
        var memberSessionId: String? = null
        var riskJudgeStatus: RiskJudgeStatus? = null
        var riskJudgeStatusOrder: RiskJudgeStatus? = null
        var errorCode: String? = null
        var errorMessage: String? = null
    }

    /**
     * Mirrors the reply's JSON field names as plain strings. Gson fills it, and toRow converts the
     * status fields.
     */
    private class JsonRow {
        @SerializedName("result")
        var result: String = ""

        @SerializedName("memberSessionId")
        var memberSessionId: String? = null

        @SerializedName("riskJudgeStatus")
        var riskJudgeStatus: String? = null

        @SerializedName("riskJudgeStatusOrder")
        var riskJudgeStatusOrder: String? = null

        @SerializedName("errorCode")
        var errorCode: String? = null

        @SerializedName("errorMessage")
        var errorMessage: String? = null

        fun toRow(): Row {
            return Row().also {
                // An unrecognised result falls back to NG when statusOf yields null. Absent risk
                // statuses stay null and never reach statusOf.
                it.result = RBAuthResult.statusOf(result) ?: RBAuthResult.NG
                it.memberSessionId = memberSessionId
                it.riskJudgeStatus = riskJudgeStatus?.let { status -> RiskJudgeStatus.statusOf(status) }
                it.riskJudgeStatusOrder = riskJudgeStatusOrder?.let { status -> RiskJudgeStatus.statusOf(status) }
                it.errorCode = errorCode
                it.errorMessage = errorMessage
            }
        }
    }

    companion object {
        private const val TAG = "NGAPIRBAuthForOtherChannel"
        private const val KEY_URL = "RBAuthForOtherChannel"

        private const val REQUEST_KEY_LOGIN_ID = "loginId"
        private const val REQUEST_KEY_CHANNEL_ID = "channelId"
        private const val REQUEST_KEY_ACTION_TYPE = "actionType"
        private const val REQUEST_KEY_DEVICE_UUID = "deviceUUID"
        private const val REQUEST_KEY_LORSABEX_SESSION_ID = "lorsabexSessionId"
        private const val REQUEST_KEY_PASS_KEY_LOGIN = "passkeyLogin"
        private const val REQUEST_KEY_LOGIN_DIGEST = "logindigest"
        /**
         * Fixed channel identifier sent with every request this class builds.
         */
        private const val CHANNEL_ID = "10"
    }

}
