/*
 * Requests the day's four prices for currency pairs and turns each response line into a Row that
 * reads its fields on demand. The constructor puts an optional pair filter into the request
 * parameters and marks the call as polling. getRows then receives the already split lines, logs
 * and drops any with fewer than 22 fields, and wraps the rest without converting them. Each Row
 * getter reads its own fixed index of the stored list on every access, so values are converted
 * each time they are read rather than once.
 */
package jp.co.ixriria.ispeedfx.fxapi

import java.util.Arrays

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.convertToDouble
import jp.co.ixriria.ispeedfx.foundation.extension.convertToInt
import jp.co.ixriria.ispeedfx.ng.BaseRow

//===============================================================================
// 通貨ペア初期情報
//===============================================================================
class APIGetFourPriceToday(currencyPairCode: Int? = 0) : API() {

    //===============================================================================
    // API Name
    //===============================================================================
    override fun name(): String {
        return "APIGetFourPriceToday "
    }

    /**
     * A null or non-positive code leaves "tkt" unset, so the default 0 sends no pair filter; a
     * code of 5 adds "tkt" = "5".
     */
    init {
        currencyPairCode?.let {
            if (it > 0) {
                parameter["tkt"] = it.toString()
            }
        }
        isPollingAPI = true
    }

    /**
     * Holds the raw field list, with indices 0 to 21 following the order of the getters below.
     * Rows built by getRows always have at least 22 fields, so every index is in range for them.
     */
    class Row(private var row: List<String>) : BaseRow() {

        //tkt
        val currencyPairCode: Int
            get() {
                return this.row[0].convertToInt(0)
            }

//        dte
        val date: Long
            get() {
                // Each date getter parses its string through NGDate.dateFromString on every read,
                // and no result is cached.
                return NGDate.dateFromString(this.row[1])
            }

//        bop
        val bidOpen: Double
            get() {
                return this.row[2].convertToDouble()
            }

//        aop
        val askOpen: Double
            get() {
                return this.row[3].convertToDouble()
            }

//        bhp
        val bidHigh: Double
            get() {
                return this.row[4].convertToDouble()
            }

//        bhd
        val bidHighDate: Long
            get() {
                return NGDate.dateFromString(this.row[5])
            }

//        ahp
        val askHigh: Double
            get() {
                return this.row[6].convertToDouble()
            }

//        ahd
        val askHighDate: Long
            get() {
                return NGDate.dateFromString(this.row[7])
            }

//        blp
        val bidLow: Double
            get() {
                return this.row[8].convertToDouble()
            }

//        bld
        val bidLowDate: Long
            get() {
                return NGDate.dateFromString(this.row[9])
            }

//        alp
        val askLow: Double
            get() {
                return this.row[10].convertToDouble()
            }

        //        ald
        val askLowDate: Long
            get() {
                return NGDate.dateFromString(this.row[11])
            }

//        bcp
        val bidClose: Double
            get() {
                return this.row[12].convertToDouble()
            }

//        acp
        val askClose: Double
            get() {
                return this.row[13].convertToDouble()
            }

//        bbp
        val bidCloseDayBefore: Double
            get() {
                return this.row[14].convertToDouble()
            }

//        abp
        val askCloseDayBefore: Double
            get() {
                return this.row[15].convertToDouble()
            }

//        bncp
        val bidCloseChange: Double
            get() {
                return this.row[16].convertToDouble()
            }

//        ancp
        val askCloseChange: Double
            get() {
                return this.row[17].convertToDouble()
            }

//        bcpr
        val bidCloseChangeRate: Double
            get() {
                return this.row[18].convertToDouble()
            }

//        acpr
        val askCloseChangeRate: Double
            get() {
                return this.row[19].convertToDouble()
            }

//        bcd
        val bidCloseDate: Long
            get() {
                return NGDate.dateFromString(this.row[20])
            }

//        acd
        val askCloseDate: Long
            get() {
                return NGDate.dateFromString(this.row[21])
            }
    }

    //===============================================================================
    // API Parseしたよ
    //===============================================================================
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        lines.forEach {
            // Index 21 is the highest read by Row, so 22 fields is the minimum. Shorter lines are
            // logged and skipped, while longer ones are kept and their extra fields are never
            // read.
            if (it.size < 22) {
                App.writeLog(name(), "*** invalid row ${Arrays.toString(it.toTypedArray())}")
                // return@forEach ends only this lambda call, so parsing carries on with the next
                // line.
                return@forEach
            }
            rows.add(Row(it))
        }
        // Returns true for every input, including an empty list or one where all lines were
        // skipped.
        return true
    }
}
