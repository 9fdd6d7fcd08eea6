/*
 * Sends a login with a username, a one-time token and a channel code, adding channel detail only
 * when it is non-null; the response is parsed by the same routine that APILogin uses.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

/***
 * ワンタイムトークンでのログイン
 */
class APIOneTimeLogin(username: String, token: String,
                      channel: TradeChannelCode = TradeChannelCode.SMART_PHONE,
                      channelDetail: TradeChannelDetailCode? = TradeChannelDetailCode.ANDROID
): API() {
    override fun name() = "APIOneTimeLogin"
    init {

        parameter["j_username"] = username
        parameter["token"] = token
        parameter["cnl"] = channel.codeString
        // Defaults to ANDROID; passing null leaves cnld out.
        channelDetail?.let {
            parameter["cnld"] = it.codeString
        }
    }
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>)
            = APILogin.parseLines(lines, rows)
}
