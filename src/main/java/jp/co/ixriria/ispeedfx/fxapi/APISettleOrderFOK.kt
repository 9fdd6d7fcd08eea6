/*
 * Builds a fill-or-kill style settle request for listed positions at a given rate with a slippage
 * width, then parses result rows from the response. Construction flags an empty position list,
 * resolves the pair's instrument and, only when it exists, adds the indexed positions, the
 * formatted rate, the slippage, the optional channel detail and the version. getRows turns each
 * well-formed response line into a Row that carries a result flag and a message.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderResultFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.symbol

/**
 * 決済注文
 * @param positionList 対象ポジション＆数量
 * @param rate 指定レート
 * @param slippage 指値幅
 */
@Deprecated("")
class APISettleOrderFOK(
        currencyPairCode: Int,
        positionList: List<APISettleOrderParam>,
        rate: Double,
        slippage: Double,
        channelDetail: TradeChannelDetailCode? = TradeChannelDetailCode.ANDROID
) : API() {
    override fun name(): String {
        return "APISettleOrderFOK"
    }

    init {
        // An empty list only sets hasError. Construction continues with the other parameters.
        if (positionList.isEmpty()) {
            App.e(name(), "***")
            hasError = true
        }
        val ins = currencyPairCode.symbol()
        if (ins == null) {
            App.e(TAG, "*** invalid currencyPairCode code: $currencyPairCode")
        }
        else {
            for ((i, pos) in positionList.withIndex()) {
                parameter.put("tga[${i + 1}].tgk", pos.tgk)
                parameter.put("tga[${i + 1}].thn", pos.thn.toString())
            }
            // The rate goes through the instrument's price formatting, so the same number can
            // render with different precision for different pairs.
            parameter.put("gnp", ins.formatPrice(rate))
            // slp is produced by the project's format extension with argument 1.
            parameter.put("slp", slippage.format(1))
            if (channelDetail != null) {
                parameter.put("cnld", channelDetail.codeString)
            }
            parameter.put("version", apiVersion)
        }
    }

    class Row : BaseRow() {
        /**
         * FAILURE is the default, so a Row is only a success when a parsed flag says so.
         */
        var resultFlag: OrderResultFlagCode = OrderResultFlagCode.FAILURE
        var message: String = ""
    }

    /**
     * Every line needs at least two fields. A shorter line is logged and skipped. A line whose
     * first field is not a known result code is also skipped, and fields after the second are
     * ignored. Returns true even when every line was skipped, leaving rows empty.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        for (row in lines) {
            if (row.size < 2) {
                App.d(name(), "*** invalid row ${row.toTypedArray().contentToString()}")
                continue
            }
            val resultFlag = OrderResultFlagCode.fromCodeString(row[0])
            if (resultFlag == null) {
                App.d(name(), "*** invalid row ${row.toTypedArray().contentToString()}")
                continue
            }

            val r = Row()
            r.resultFlag = resultFlag
            r.message = row[1]

            rows.add(r)
        }
        return true
    }
}
