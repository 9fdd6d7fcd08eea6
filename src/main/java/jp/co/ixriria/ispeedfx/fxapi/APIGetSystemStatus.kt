/*
 * Sends a system status request for a securities channel.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.SecuritiesChannel
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetSystemStatus(channel: SecuritiesChannel) : API() {

    override fun name() : String {
        return "APIGetSystemStatus"
    }

    init {
        parameter["seccnl"] = channel.codeString
    }

    /**
     * Ignores the lines and adds no rows, returning true for any response.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        return true
    }
}
