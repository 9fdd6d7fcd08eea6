/*
 * Sends a read-status update for one notice, with a processing mode and an optional channel detail
 * that defaults to ANDROID.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.InfoProcessKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIUpdInfoRead : API {
    override fun name() = "APIUpdInfoRead"

    constructor(
            infoNumber: String,
            mode: InfoProcessKbnCode,
            channelDetail: TradeChannelDetailCode? = TradeChannelDetailCode.ANDROID
    ) : super() {
        parameter["infono"] = infoNumber
        parameter["mode"] = mode.codeString
        // Passing null for channelDetail leaves cnld out of the request.
        channelDetail?.let {
            parameter["cnld"] = it.codeString
        }
    }

    /**
     * The reply rows are ignored, and parsing always reports success.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        return true
    }

}
