/*
 * Builds a request for four-price bar data and parses each response line into a Row of date plus
 * bid and ask open, high, low and close. The init block always sets tkt and ynt from the param
 * object. It adds yfd, ytd and cnt only when the param carries them, formatting the dates with
 * toStringYYYYMMDDHHMMSSIII. getRows reads columns 0 to 8 by fixed position and logs and skips
 * shorter lines.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.convertToDouble
import jp.co.ixriria.ispeedfx.foundation.extension.toStringYYYYMMDDHHMMSSIII
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetFourPrice(param: NGAPIFourPriceParam) : API() {
    init {
        this.parameter["tkt"] = param.tkt.toString()
        this.parameter["ynt"] = param.ynt.codeString
        param.yfd?.let {
            this.parameter["yfd"] = it.toStringYYYYMMDDHHMMSSIII()
        }
        param.ytd?.let {
            this.parameter["ytd"] = it.toStringYYYYMMDDHHMMSSIII()
        }
        param.cnt?.let {
            this.parameter["cnt"] = it.toString()
        }
    }

    override fun name(): String = "APIGetFourPrice"

    class Row : BaseRow() {
        var date: Long = 0L
        var bidOpen: Double = 0.0
        var askOpen: Double = 0.0
        var bidHigh: Double = 0.0
        var askHigh: Double = 0.0
        var bidLow: Double = 0.0
        var askLow: Double = 0.0
        var bidClose: Double = 0.0
        var askClose: Double = 0.0
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        for (line in lines) {
            // A line needs at least nine fields, since indices 0 to 8 are read below. Any fields
            // past index 8 are ignored.
            if (line.size < 9) {
                App.logW(this.name(), "*** invalid row ${line.toTypedArray().contentToString()}")

                continue
            }
            // The columns map as 0 for the date, then bid before ask for open (1,2), high (3,4),
            // low (5,6) and close (7,8).
            val row  = Row()
            row.date = NGDate.dateFromString(line[0])
            row.bidOpen = line[1].convertToDouble()
            row.askOpen = line[2].convertToDouble()
            row.bidHigh = line[3].convertToDouble()
            row.askHigh = line[4].convertToDouble()
            row.bidLow = line[5].convertToDouble()
            row.askLow = line[6].convertToDouble()
            row.bidClose = line[7].convertToDouble()
            row.askClose = line[8].convertToDouble()
            rows.add(row)
        }

        // Returns true whatever was skipped, and appends to the caller's list without clearing it.
        return true
    }
}
