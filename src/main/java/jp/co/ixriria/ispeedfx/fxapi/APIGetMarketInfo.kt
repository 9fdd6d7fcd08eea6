/*
 * Requests market information per currency pair and wraps each response line in a Row that
 * overrides the price, swap and margin properties of NGAPIGetPrice.Row, so the results can be used
 * wherever that row type is expected. The constructor adds an optional pair filter and marks the
 * call as polling, and ignoreNetworkError answers true. getRows logs and skips lines shorter than
 * 16 fields, copies the rest into arrays and always returns true.
 */
package jp.co.ixriria.ispeedfx.fxapi

import java.util.Arrays

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.convertToDouble
import jp.co.ixriria.ispeedfx.foundation.extension.convertToInt
import jp.co.ixriria.ispeedfx.ng.BaseRow

//===============================================================================
// マーケット情報
//===============================================================================
class APIGetMarketInfo(currencyPairCode: Int?=0) : API() {

    override fun name(): String {
        return "APIGetMarketInfo "
    }

    init {
        // A null or non-positive code leaves "tkt" unset, so the default 0 sends no filter.
        currencyPairCode?.let {
            if (it>0){
                this.parameter["tkt"] = it.toString()
            }
        }
        this.isPollingAPI = true
    }

    //===============================================================================
    // 通貨ペア毎の情報
    //===============================================================================
    class Row(private var row: Array<String>) : NGAPIGetPrice.Row() {

        //tkt            通貨ペアコード
        override val currencyPairCode: Int = this.row[0].convertToInt()

        //bop
        override val bidOpen: Double
            get() {
                return this.row[1].convertToDouble()
            }

        //aop
        override val askOpen: Double
            get() {
                return this.row[2].convertToDouble()
            }

        //bhp
        override val bidHigh: Double
            get() {
                return this.row[3].convertToDouble()
            }

        //ahp
        override val askHigh: Double
            get() {
                return this.row[4].convertToDouble()
            }

        //blp
        override val bidLow: Double
            get() {
                return this.row[5].convertToDouble()
            }

        //alp
        override val askLow: Double
            get() {
                return this.row[6].convertToDouble()
            }

        //bcp
        override val bidClose: Double
            get() {
                return this.row[7].convertToDouble()
            }

        //acp
        override val askClose: Double
            get() {
                return this.row[8].convertToDouble()
            }

        //bcd
        override val bidCloseDate: Long
            get() {
                return NGDate.dateFromString(this.row[9])
            }

        //acd
        override val askCloseDate: Long
            get() {
                return NGDate.dateFromString(this.row[10])
            }

        //bncp
        override val bidCloseChange: Double
            get() {
                return this.row[11].convertToDouble()
            }

        //ancp
        override val askCloseChange: Double
            get() {
                return this.row[12].convertToDouble()
            }

        //bbsp
        override val sellSwap: Double
            get() {
                // Index 13 feeds sellSwap and index 14 feeds buySwap.
                return this.row[13].convertToDouble()
            }
        //bbsp
        override val buySwap: Double
            get() {
                return this.row[14].convertToDouble()
            }

        //ksp
        override val margin: Double
            get() {
                return this.row[15].convertToDouble()
            }
    }

    /**
     * Answers true on every call.
     */
    override fun ignoreNetworkError(): Boolean {
        return true
    }

    //===============================================================================
    // API Parseしたよ
    //===============================================================================
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        lines.forEach {
            // Index 15 is the highest read, so 16 fields is the minimum; longer lines are kept and
            // their extra fields go unused.
            if (it.size < 16) {
                App.writeLog(this.name(), "*** invalid row ${Arrays.toString(it.toTypedArray())}")
                return@forEach
            }
            // The list is copied into an array because Row takes an Array<String>.
            rows.add(Row(it.toTypedArray()))
        }
        return true
    }
}
