/*
 * Builds a request for several chart series at once and parses the reply into typed rows. Both
 * constructors fill the inherited parameter map. The map form takes it as given. The array form
 * turns each NGAPIFourPriceParam into a key map kept in cht, then flattens those maps through
 * setParameter. getRows reads the reply lines in order: a three-field header sets the period used
 * to read the nine-field lines after it, so headers must come before their data.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.convertToDouble
import jp.co.ixriria.ispeedfx.foundation.extension.convertToInt
import jp.co.ixriria.ispeedfx.foundation.extension.convertToIntOrNull
import jp.co.ixriria.ispeedfx.foundation.extension.toStringYYYYMMDDHHMMSSIII
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.PeriodCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetMultiChart: API {

    override fun name(): String {
        return "APIGetMultiChart"
    }

    /**
     * Per-series key maps built by the array constructor; the map constructor leaves it empty.
     */
    private val cht: ArrayList<Map<String, String>> = ArrayList()

    constructor(param: Map<String, String>) : super() {
        parameter = param.toMutableMap()
    }

    constructor(paramList: Array<NGAPIFourPriceParam>) : super() {
        // An empty array is logged and sets hasError, yet setParameter still runs and leaves
        // parameter empty.
        if (paramList.isEmpty()) {
            App.error(name(), "empty paramList")
            hasError = true
        }

        for (param in paramList) {
            val m: MutableMap<String, String> = mutableMapOf()
            m["tkt"] = param.tkt.toString()
            m["ynt"] = param.ynt.codeString
            // yfd, ytd and cnt are sent only when set, so a series may carry just tkt and ynt.
            param.yfd?.let { m["yfd"] = it.toStringYYYYMMDDHHMMSSIII() }
            param.ytd?.let { m["ytd"] = it.toStringYYYYMMDDHHMMSSIII() }
            param.cnt?.let { m["cnt"] = it.toString() }

            cht.add(m)
        }

        setParameter(cht)
    }

    /**
     * Replaces parameter with zero-based indexed keys; for example, two entries give cht[0].tkt,
     * cht[0].ynt, cht[1].tkt and cht[1].ynt, plus any yfd, ytd or cnt present. An entry missing
     * tkt or ynt is logged and ends the loop, so it and every later entry are left out while
     * earlier ones stay.
     */
    fun setParameter(list: List<Map<String, String>>) {
        parameter = mutableMapOf()

        for ((index, m) in list.withIndex()) {
            val tkt = m["tkt"]
            val ynt = m["ynt"]

            if ((tkt == null) || (ynt == null)) {
                App.error(name(), "null error(tkt or ynt)")
                break
            }

            parameter["cht[${index}].tkt"] = tkt
            parameter["cht[${index}].ynt"] = ynt

            val yfd = m["yfd"]
            if (yfd != null)
                parameter["cht[${index}].yfd"] = yfd

            val ytd = m["ytd"]
            if (ytd != null)
                parameter["cht[${index}].ytd"] = ytd

            val cnt = m["cnt"]
            if (cnt != null)
                parameter["cht[${index}].cnt"] = cnt
        }
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {

        // Holds the period of the latest header across lines; before any header it is D, so
        // nine-field lines read then are treated as OHLC data.
        var lastPeriod = PeriodCode.D

        for (row in lines) {

            val mrow = Row()

            if (row.size == 3) {
                val tkt = row[0].convertToIntOrNull()
                // A header whose first field is not an integer is dropped without a log.
                if (tkt == null) {
                    continue
                }
                //  TKT > YNT > CNT
                mrow.rowType = APIGetMultiChartRowType.HEADER
                mrow.currencyPairCode = tkt
                val pc = PeriodCode.fromCodeString(row[1])
                // An unknown period code leaves lastPeriod as it was and keeps the row's period at
                // D.
                if (pc != null) {
                    lastPeriod = pc
                    mrow.period = pc
                }
                mrow.count = row[2].convertToInt()
                rows.add(mrow)
            }
            else if (row.size == 9) {
                // Tick lines still arrive with nine fields, but only time, bid and ask in the
                // first three are read.
                if (lastPeriod == PeriodCode.T) {
                    mrow.rowType = APIGetMultiChartRowType.TICK_ROW
                    mrow.tickTime = NGDate.dateFromString(row[0])
                    mrow.bidRate = row[1].convertToDouble()
                    mrow.askRate = row[2].convertToDouble()
                    rows.add(mrow)
                }
                else {
                    mrow.rowType = APIGetMultiChartRowType.DATA_ROW
                    mrow.time = NGDate.dateFromString(row[0])
                    mrow.bidOpen = row[1].convertToDouble()
                    mrow.askOpen = row[2].convertToDouble()
                    mrow.bidHigh = row[3].convertToDouble()
                    mrow.askHigh = row[4].convertToDouble()
                    mrow.bidLow = row[5].convertToDouble()
                    mrow.askLow = row[6].convertToDouble()
                    mrow.bidClose = row[7].convertToDouble()
                    mrow.askClose = row[8].convertToDouble()
                    rows.add(mrow)
                }
            }
            else {
                // Lines of any other width are logged and skipped; the method still returns true.
                App.error(name(), "*** invalid row $row")
            }
        }

        return true
    }

    override fun initialRetryCount(): Int {
        return 0 // no retry
    }

    /**
     * One reply line; which fields are filled depends on rowType, and the rest keep their zero
     * defaults.
     */
    class Row : BaseRow() {
        var currencyPairCode: Int = 0
        var rowType: APIGetMultiChartRowType = APIGetMultiChartRowType.UNKNOWN
        var period = PeriodCode.D
        var count: Int = 0
        var tickTime: Long = 0L
        var bidRate: Double = 0.toDouble()
        var askRate: Double = 0.toDouble()
        var time: Long = 0L
        var bidOpen: Double = 0.toDouble()
        var askOpen: Double = 0.toDouble()
        var bidHigh: Double = 0.toDouble()
        var askHigh: Double = 0.toDouble()
        var bidLow: Double = 0.toDouble()
        var askLow: Double = 0.toDouble()
        var bidClose: Double = 0.toDouble()
        var askClose: Double = 0.toDouble()
    }
}
