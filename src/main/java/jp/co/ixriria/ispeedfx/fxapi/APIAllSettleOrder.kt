/*
 * Builds a request to settle positions in bulk and reads back profit or loss per line. Every
 * constructor argument is optional, and there is no symbol lookup. As a result, "version" is
 * always written, and channel detail is written unless null is passed.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIAllSettleOrder(
    currencyPairCode: Int? = null,
    channel: TradeChannelCode? = null,
    channelDetail: TradeChannelDetailCode? = TradeChannelDetailCode.ANDROID,
    selectCurrencyPairCode: List<Int>? = null): API() {
    class Row: BaseRow() {
        var profitOrLoss = ""
        var plPips = ""
    }

    init {
        if (currencyPairCode != null) {
            parameter["tka.tkt"] = currencyPairCode.toString()
        }
        if (channel != null) {
            parameter["cnl"] = channel.codeString
        }
        if (channelDetail != null) {
            parameter["cnld"] = channelDetail.codeString
        }
        if (selectCurrencyPairCode != null) {
            // Selected pairs get keys numbered from 1: [101, 103] gives "tka[1].tkt"=101 and
            // "tka[2].tkt"=103.
            var index = 1
            for (code in selectCurrencyPairCode) {
                parameter["tka[$index].tkt"] = code.toString()
                index++
            }
        }
        parameter["version"] = apiVersion
    }

    override fun name(): String { return "APIAllSettleOrder" }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        for (columns in lines) {
            // Needs at least two columns (profit or loss, then pips); shorter lines are logged and
            // skipped.
            if (columns.size < 2) {
                App.e(name(), "*** invalid row ${columns.toTypedArray().contentToString()}")
                continue
            }
            val row = Row()
            row.profitOrLoss = columns[0]
            row.plPips = columns[1]
            rows.add(row)
        }

        // Always true, even when every line was skipped.
        return true
    }

}
