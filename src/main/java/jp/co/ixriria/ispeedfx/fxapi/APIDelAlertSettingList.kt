/*
 * Builds the parameters for deleting the alert setting list. A null currency pair code leaves out
 * the pair key, which the parameter comment describes as covering all pairs. The channel is always
 * sent and the channel detail only when it is not null. getRows treats any response as success.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

/** 通知一覧削除 */
class APIDelAlertSettingList(
        /** 通貨ペアコード （全通貨ペアの場合は null） */
        currencyPairCode: Int?,
        channel: TradeChannelCode = TradeChannelCode.SMART_PHONE,
        channelDetail: TradeChannelDetailCode? = TradeChannelDetailCode.ANDROID
) : API() {
    override fun name(): String = "APIDelAlertSettingList"

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        // NOP
        return true
    }

    init {
        // 通貨ペアコード （全通貨ペアの場合は null）
        currencyPairCode?.let { parameter["tkt"] = it.toString() }
        // The channel has a non-null default, so this key is set on every call.
        parameter["cnl"] = channel.codeString
        if(channelDetail != null) {
            parameter["cnld"] = channelDetail.codeString
        }
    }
}
