/*
 * Builds the parameters of a request keyed by customer number, currency-pair codes and buy/sell
 * codes, with optional channel codes and the API version. Response lines go from getRows to the
 * companion parseLines, which walks them and returns true.
 */
package jp.co.ixriria.ispeedfx.fxapi

import android.util.Log
import java.util.Arrays

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APISettleOrderSummary(customerNumber:String, selectPairCode: List<Int>, selectBuySell: List<BuySellCode>,
                            cnl : TradeChannelCode? = TradeChannelCode.SMART_PHONE,
                            cnld : TradeChannelDetailCode? = TradeChannelDetailCode.ANDROID) : API() {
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
        return "APISettleOrderSummary "
    }

    /**
     * The two lists are numbered separately, each from 1. So selectPairCode [3, 5] with one
     * buy/sell code gives tka[1].tkt=3, tka[2].tkt=5 and only tka[1].bbt; entries pair up by
     * position.
     */
    init {
        parameter.put("customerno", customerNumber)
        var n = 1
        for (pc in selectPairCode) {
            parameter.put("tka[${n}].tkt", "" + pc)
            n++
        }
        n = 1
        for(bs in selectBuySell) {
            parameter.put("tka[${n}].bbt", bs.codeString)
            n++
        }
        // Passing null for either channel code leaves that key out of the request. Omitting the
        // argument instead sends the smartphone and Android defaults.
        cnl?.let { parameter.put("cnl", it.codeString) }
        cnld?.let { parameter.put("cnld", it.codeString) }
        parameter.put("version", apiVersion)
    }
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        return parseLines(lines, rows)
    }
}
