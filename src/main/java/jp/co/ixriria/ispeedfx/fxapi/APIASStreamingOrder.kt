/*
 * Builds a streaming order request and reads its result. The constructor looks up the symbol for
 * the currency pair code. If there is none, it logs an error and leaves `parameter` empty.
 * Otherwise it writes the pair, amount, side, rate formatted by the symbol, slippage, optional
 * channel fields and the API version. `getRows` turns each valid response line into a `Row`.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderResultFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.symbol

class APIASStreamingOrder(currencyPairCode: Int,
                          amount: Int,
                          buySell: BuySellCode,
                          rate: Double,
                          slippage: Double,
                          channel: TradeChannelCode? = null,
                          channelDetail: TradeChannelDetailCode? = TradeChannelDetailCode.ANDROID): API() {
    /**
     * A fresh row starts as FAILURE with empty strings until `getRows` fills it from a response
     * line.
     */
    class Row: BaseRow() {
        var resultFlag = OrderResultFlagCode.FAILURE
        var message = ""
        var profitOrLoss = ""
        var plPips = ""
    }

    init {
        val symbol = currencyPairCode.symbol()
        // An unknown pair sets no keys at all, including "version".
        if (symbol == null) {
            App.e(TAG, "*** invalid currencyPairCode code: $currencyPairCode")
        } else {
            parameter["tkt"] = currencyPairCode.toString()
            parameter["thn"] = amount.toString()
            parameter["bbt"] = buySell.codeString
            parameter["gnp"] = symbol.formatPrice(rate)
            parameter["slp"] = slippage.format(1)
            if (channel != null) {
                parameter["cnl"] = channel.codeString
            }
            // `channelDetail` defaults to ANDROID, so "cnld" is written unless the caller passes
            // null explicitly.
            if (channelDetail != null) {
                parameter["cnld"] = channelDetail.codeString
            }
            parameter["version"] = apiVersion
        }
    }

    override fun name(): String { return "APIASStreamingOrder" }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        for (columns in lines) {
            // Lines with fewer than four columns are logged and skipped; columns past the fourth
            // are ignored.
            if (columns.size < 4) {
                App.e(name(), "*** invalid row ${columns.toTypedArray().contentToString()}")
                continue
            }
            val row = Row()
            val resultFlag = OrderResultFlagCode.fromCodeString(columns[0])
            // A flag code that is not recognised drops the whole line instead of keeping the
            // FAILURE default.
            if (resultFlag == null) {
                App.e(name(), "*** invalid row ${columns.toTypedArray().contentToString()}")
                continue
            }
            row.resultFlag = resultFlag
            row.message = columns[1]
            row.profitOrLoss = columns[2]
            row.plPips = columns[3]
            rows.add(row)
        }

        // Returns true even when every line was skipped and nothing was added.
        return true
    }

}
