/*
 * Builds the request that updates a customer's news push setting. All parameters go into the
 * shared map in the init block, and getRows passes the response on to parseLines.
 */
package jp.co.ixriria.ispeedfx.fxapi

import java.util.Arrays

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.App.Companion.logE
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIUpdPushSettingNews(
    customerNumber: String,
    newsPushFlag: String,
    cnl : TradeChannelCode? = TradeChannelCode.SMART_PHONE,
    cnld : TradeChannelDetailCode? = TradeChannelDetailCode.ANDROID
) : API() {

    open class Row : BaseRow() {

    }

    override fun name(): String {
        return "APIUpdPushSettingNews "
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        return parseLines(lines, rows)
    }

    init {
        parameter["customerno"] = customerNumber
        parameter["newspushflag"] = newsPushFlag
        // The defaults send the smartphone and Android codes. An explicit null for cnl or cnld
        // leaves that key out instead.
        cnl?.let { parameter["cnl"] = it.codeString}
        cnld?.let { parameter["cnld"] = it.codeString}
    }

    internal companion object {

        /**
         * Adds nothing to rows and returns true for any input, including an empty list, so the
         * response contents never change the result.
         */
        fun parseLines(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
            for (tokens in lines) {
                if (tokens.size < 0) {
                    logE(TAG, "*** invalid row ${Arrays.toString(tokens.toTypedArray())}")
                    continue
                }
            }
            return true
        }
    }
}
