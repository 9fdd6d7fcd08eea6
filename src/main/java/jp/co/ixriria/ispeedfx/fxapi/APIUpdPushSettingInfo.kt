/*
 * Builds the request that updates a customer's info push setting, putting its values into the
 * shared parameter map at construction time. Responses are read through getRows, which passes them
 * to parseLines.
 */
package jp.co.ixriria.ispeedfx.fxapi

import java.util.Arrays

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.App.Companion.logE
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIUpdPushSettingInfo(
    customerNumber: String,
    infoPushFlag: String,
    cnl : TradeChannelCode? = TradeChannelCode.SMART_PHONE,
    cnld : TradeChannelDetailCode? = TradeChannelDetailCode.ANDROID
    ) : API() {

    open class Row : BaseRow() {

    }

    override fun name(): String {
        return "APIUpdPushSettingInfo "
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        return parseLines(lines, rows)
    }

    init {
        parameter["customerno"] = customerNumber
        parameter["infopushflag"] = infoPushFlag
        // Both channel codes default to smartphone and Android. Passing null for either one leaves
        // that key out of the request.
        cnl?.let { parameter["cnl"] = it.codeString}
        cnld?.let { parameter["cnld"] = it.codeString}
    }

    internal companion object {
        /**
         * Goes through the lines without adding any rows, so rows stays as it was passed in. The
         * result is true for every input, including an empty list.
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
