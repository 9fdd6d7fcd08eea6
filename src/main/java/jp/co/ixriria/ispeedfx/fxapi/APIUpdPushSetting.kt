/*
 * Builds a request that updates a customer's push setting, sending the customer number, execution
 * alert flag and optional channel codes as parameters; its reply is accepted without producing any
 * rows.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIUpdPushSetting(
        customerNumber: String,
        executionAlertFlag: String,
        cnl: TradeChannelCode? = TradeChannelCode.SMART_PHONE,
        cnld: TradeChannelDetailCode? = TradeChannelDetailCode.ANDROID
) : API() {
    companion object {

        /**
         * Visits each line but adds nothing to rows, and returns true for any input, including an
         * empty list.
         */
        fun parseLines(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
            lines.forEach { row ->
                val list = row.toList()

                if (list.count() < 0) {
                    // 列数が不正な行
                }
            }


            return true
        }
    }

    override fun name() = "APIUpdPushSetting "

    init {
        parameter["customerno"] = customerNumber
        parameter["executionalertflag"] = executionAlertFlag
        // A null cnl or cnld leaves that key out of the request; the defaults send the smartphone
        // and Android codes.
        cnl?.let {
            parameter["cnl"] = it.codeString
        }
        cnld?.let {
            parameter["cnld"] = it.codeString
        }
    }

    /**
     * Delegates to parseLines, so every reply counts as parsed.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        return parseLines(lines, rows)
    }

    open class Row : BaseRow()

}
