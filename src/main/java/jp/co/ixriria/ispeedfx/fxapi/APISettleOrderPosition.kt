/*
 * Builds the request for a settle-position registration check from a customer number and selected
 * position numbers, and accepts any response. The init block writes the customer, the indexed
 * selections, both channel codes and the version. Response handling lives in a companion function
 * that getRows delegates to, so it can be called without an instance.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

/**
 * 取引登録確認
 */
@Deprecated("")
class APISettleOrderPosition(
        customerNumber: String,
        selectNumbers: List<String>,
        cnl: TradeChannelCode = TradeChannelCode.SMART_PHONE,
        cnld: TradeChannelDetailCode = TradeChannelDetailCode.ANDROID
) : API() {
    /**
     * Row is open so that other classes can extend it.
     */
    open class Row : BaseRow()

    override fun name(): String {
        return "APISettleOrderPosition "
    }

    init {
        parameter.put("customerno", customerNumber)
        // Selections are numbered from 1, so three numbers fill tga[1].tgk through tga[3].tgk. An
        // empty list adds no tga keys.
        for ((i, selectNo) in selectNumbers.withIndex()) {
            parameter.put("tga[${i + 1}].tgk", selectNo)
        }
        parameter.put("cnl", cnl.codeString)
        parameter.put("cnld", cnld.codeString)
        parameter.put("version", apiVersion)
    }

    /**
     * Delegates to the companion parser.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        return parseLines(lines, rows)
    }

    companion object {
        /**
         * Walks the lines without adding to rows and returns true for any input, including an
         * empty list.
         */
        fun parseLines(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
            for (row in lines) {
                if (row.size < 0) {
                    App.e(TAG, "*** invalid row ${row.toTypedArray().contentToString()}")
                }
            }
            return true
        }
    }
}
