/*
 * Registers a device ID with a platform code chosen from App.isAmazonDevice, plus the trade
 * channel codes. The response is not parsed.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.PlatformKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APISetDevice(deviceID: String, channel: TradeChannelCode = TradeChannelCode.SMART_PHONE, channelDetail: TradeChannelDetailCode? = TradeChannelDetailCode.ANDROID) : API() {
    override fun name(): String = "APISetDevice"

    init {
        parameter.put("did", deviceID)
        if (App.isAmazonDevice) {
            parameter.put("pft", PlatformKbnCode.KINDLE.codeString)
        } else {
            parameter.put("pft", PlatformKbnCode.ANDROID.codeString)
        }
        parameter.put("cnl", channel.codeString)
        // Passing channelDetail as null omits the cnld key. cnl is always sent and defaults to
        // SMART_PHONE, with ANDROID as the default detail.
        channelDetail?.also {
            parameter.put("cnld", it.codeString)
        }
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean = true
}
