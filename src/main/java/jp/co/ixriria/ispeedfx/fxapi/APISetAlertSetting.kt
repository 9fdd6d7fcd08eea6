/*
 * Builds a request that saves alert settings for one currency pair. It carries per-alert fields
 * indexed by each param's n, plus channel codes. The response has no rows to parse.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.symbol

class APISetAlertSetting(currencyPairCode: Int, alertList: Array<APISetAlertSettingParam>? = null, channel: TradeChannelCode = TradeChannelCode.SMART_PHONE, channelDetail: TradeChannelDetailCode? = TradeChannelDetailCode.ANDROID) : API() {
    override fun name(): String = "APISetAlertSetting"

    init {
        // Everything depends on the pair resolving to a symbol: if symbol() gives null, only a log
        // line is written and no parameters are added, not even cnl.
        currencyPairCode.symbol()?.also { symbol ->
            parameter.put("tkt", currencyPairCode.toString())
            alertList?.also { list->
                for (alert in list) {
                    alert.fno?.also { parameter.put("tka[${alert.n}].fno", "$it") }
                    alert.ast?.also { parameter.put("tka[${alert.n}].ast", it.codeString) }
                    alert.ult?.also { parameter.put("tka[${alert.n}].ult", it.codeString) }
                    alert.bbt?.also { parameter.put("tka[${alert.n}].bbt", it.codeString) }
                    // The trigger rate is formatted through the pair's symbol rather than
                    // toString, so its text follows that symbol's price format.
                    alert.srp?.also {
                        parameter.put("tka[${alert.n}].srp", symbol.formatPrice(it))
                    }
                }
            }
            parameter.put("cnl", channel.codeString)
            channelDetail?.also {
                parameter.put("cnld", it.codeString)
            }
        } ?: run {
            App.writeLog(TAG, "*** invalid currencyPairCode code: $currencyPairCode")
        }
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        return true
    }

}
