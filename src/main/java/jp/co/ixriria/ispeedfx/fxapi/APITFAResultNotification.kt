/*
 * Builds a request that reports a TFA result for a customer session. All five constructor values
 * are required and are always sent, including both channel codes. getRows passes response lines to
 * the companion parseLines, which iterates them and returns true; Row declares no fields of its
 * own.
 */
package jp.co.ixriria.ispeedfx.fxapi

import android.util.Log
import java.util.Arrays

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

/**
 *  APITFAResultNotification
 *
 * @param cnl Channel code
 * @param  cnld Channel detail code
 */
class APITFAResultNotification(customerNumber: String, tfaresultnotification: Int, sessionid: String, cnl: TradeChannelCode, cnld: TradeChannelDetailCode) : API() {
    companion object {

        // Line by line parsing
        fun parseLines(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {

            for (line in lines) {
                if (line.count() <0) { // << incorrect value
                    Log.d(API.TAG, "*** invalid row ${Arrays.toString(line.toTypedArray())}")
                    continue
                }

            }

            return true
        }
    }

    open class Row : BaseRow() {

    }

    override fun name(): String {
        return "APITFAResultNotification "
    }

    init {
        parameter.put("customerno", customerNumber)
        // The Int result is sent as its decimal string, so 1 becomes "1", matching the string
        // values put for every other key here.
        parameter.put("tfaresultnotification", "" + tfaresultnotification)
        parameter.put("sessionid", sessionid)
        parameter.put("cnl", cnl.codeString)
        parameter.put("cnld", cnld.codeString)
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        return parseLines(lines, rows)
    }
}
